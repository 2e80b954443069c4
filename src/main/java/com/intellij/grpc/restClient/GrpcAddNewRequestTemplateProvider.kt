package com.intellij.grpc.restClient

import com.intellij.grpc.GrpcBundle
import com.intellij.httpClient.actions.AddRequestTemplateProvider

class GrpcAddNewRequestTemplateProvider : AddRequestTemplateProvider {

  override fun provideTemplates(): List<AddRequestTemplateProvider.TemplateDescriptor> {
    // Contributes exactly one template, keyed "grpcr", whose label comes from the message bundle.
    return listOf(AddRequestTemplateProvider.TemplateDescriptor("grpcr",
                                                                "gRPC Request",
                                                                GrpcBundle.message("grpc.request")))
  }
}
