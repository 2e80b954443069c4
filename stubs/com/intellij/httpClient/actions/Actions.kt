// Stand-in for the HTTP Client's actions and extension interfaces: live-template insertion at the caret, request
// templates and bundled collections.
package com.intellij.httpClient.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.stub.LiveTemplates

object AddHttpRequestAction {
  /** Expands the live template [templateName] of [group] at the editor's caret. */
  @JvmStatic fun performHttpLiveTemplateAction(project: Project, editor: Editor?, templateName: String, group: String, e: AnActionEvent) {
    if (editor == null) return
    val text = LiveTemplates.find(templateName, group) ?: return
    val offset = editor.caretModel.offset
    editor.document.insertString(offset, text)
    editor.caretModel.moveToOffset(offset + text.length)
  }
}

interface AddRequestTemplateProvider {
  fun provideTemplates(): List<TemplateDescriptor>

  class TemplateDescriptor(val templateName: String, val group: String, val presentation: String)
}

interface HttpRequestOpenCollectionExternalProvider {
  fun provideCollectionFiles(): Map<String, VirtualFile?>
}
