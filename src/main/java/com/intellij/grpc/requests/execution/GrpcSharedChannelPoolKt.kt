package com.intellij.grpc.requests.execution
