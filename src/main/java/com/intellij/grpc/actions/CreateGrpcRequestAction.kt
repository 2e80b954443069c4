/*
 * Inserts a gRPC request into the current editor by expanding the grpcr live template from the
 * gRPC Request group through the HTTP client's template helper.
 */
package com.intellij.grpc.actions

import com.intellij.httpClient.actions.AddHttpRequestAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

const val GRPC_TEMPLATE_GROUP = "gRPC Request"
const val DEFAULT_GRPC_REQUEST_TEMPLATE = "grpcr"

class CreateGrpcRequestAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // Without a project, or in the default project, the action does nothing.
    val project = e.project ?: return
    if (project.isDefault) return
    // The editor may be null; it is passed on as is.
    AddHttpRequestAction.performHttpLiveTemplateAction(project, e.getData(CommonDataKeys.EDITOR), DEFAULT_GRPC_REQUEST_TEMPLATE, GRPC_TEMPLATE_GROUP, e)
  }

  override fun update(e: AnActionEvent) {
    // Also shown for the default project, which actionPerformed then ignores.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // The update step reads only the project, so it can run on a background thread.
    return ActionUpdateThread.BGT
  }
}
