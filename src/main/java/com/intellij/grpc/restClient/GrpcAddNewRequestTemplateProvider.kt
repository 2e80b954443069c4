/*
 * Offers one gRPC request template to the HTTP client's add-request action, pairing the default
 * gRPC template text with the gRPC template group and a localized display name.
 */
package com.intellij.grpc.restClient

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.actions.DEFAULT_GRPC_REQUEST_TEMPLATE
import com.intellij.grpc.actions.GRPC_TEMPLATE_GROUP
import com.intellij.httpClient.actions.AddRequestTemplateProvider

class GrpcAddNewRequestTemplateProvider : AddRequestTemplateProvider {

  override fun provideTemplates(): List<AddRequestTemplateProvider.TemplateDescriptor> {
    return listOf(AddRequestTemplateProvider.TemplateDescriptor(DEFAULT_GRPC_REQUEST_TEMPLATE,
                                                                GRPC_TEMPLATE_GROUP,
                                                                GrpcBundle.message("grpc.request")))
  }
}
