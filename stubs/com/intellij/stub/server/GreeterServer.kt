// Stand-in gRPC server for trying and testing the plugin: not part of the plugin.
package com.intellij.stub.server

import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import io.grpc.Context
import io.grpc.Contexts
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.ServerServiceDefinition
import io.grpc.ServiceDescriptor
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.protobuf.ProtoServiceDescriptorSupplier
import io.grpc.protobuf.ProtoUtils
import io.grpc.protobuf.services.ProtoReflectionService
import io.grpc.stub.ServerCalls
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object GreeterServer {
  private val GREETING_HEADER = Metadata.Key.of("x-greeting", Metadata.ASCII_STRING_MARSHALLER)
  private val GREETING = Context.keyWithDefault("x-greeting", "Hello")

  /** Starts the Greeter on the loopback address; port 0 picks a free one (see [Server.getPort]). */
  fun start(port: Int = 0): Server {
    val service = loadProto().findServiceByName("Greeter")
    val headers = object : ServerInterceptor {
      override fun <Q, R> interceptCall(call: ServerCall<Q, R>, headers: Metadata, next: ServerCallHandler<Q, R>) =
        Contexts.interceptCall(Context.current().withValue(GREETING, headers[GREETING_HEADER] ?: "Hello"), call, headers, next)
    }
    @Suppress("DEPRECATION") // v1alpha reflection, which clients still ask for
    val reflection = ProtoReflectionService.newInstance()
    return NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
      .addService(ServerInterceptors.intercept(greeter(service), headers))
      .addService(reflection)
      .build()
      .start()
  }

  /** Compiles greeter/greeter.proto with protoc and builds its descriptor. */
  private fun loadProto(): Descriptors.FileDescriptor {
    val systemPath = System.getProperty("stub.system.path")
      ?: Path.of(System.getProperty("java.io.tmpdir"), "grpc-stub-system").toString()
    val protoc = Path.of(systemPath, "grpc", "protoc", "protoc")
    val dir = Files.createTempDirectory("greeter-proto")
    try {
      val proto = dir.resolve("greeter.proto")
      val out = dir.resolve("greeter.desc")
      GreeterServer::class.java.getResourceAsStream("/greeter/greeter.proto")!!.use { Files.copy(it, proto) }
      val process = ProcessBuilder(protoc.toString(), "--include_imports", "--descriptor_set_out=$out", "-I$dir", proto.toString())
        .redirectErrorStream(true).start()
      val output = process.inputStream.readBytes().decodeToString()
      check(process.waitFor() == 0) { "$protoc failed: $output" }
      // with --include_imports, protoc lists every file after the files it imports
      val files = mutableMapOf<String, Descriptors.FileDescriptor>()
      for (file in FileDescriptorSet.parseFrom(Files.readAllBytes(out)).fileList) {
        files[file.name] = Descriptors.FileDescriptor.buildFrom(file, file.dependencyList.map(files::getValue).toTypedArray())
      }
      return files.getValue("greeter.proto")
    } finally {
      dir.toFile().deleteRecursively()
    }
  }

  private fun greeter(service: Descriptors.ServiceDescriptor): ServerServiceDefinition {
    val methods = service.methods.associate { it.name to method(it) }
    val schema = object : ProtoServiceDescriptorSupplier {
      override fun getFileDescriptor() = service.file
      override fun getServiceDescriptor() = service
    }
    val descriptor = ServiceDescriptor.newBuilder(service.fullName).setSchemaDescriptor(schema)
      .apply { methods.values.forEach { addMethod(it) } }.build()
    val replyType = service.findMethodByName("SayHello").outputType
    fun reply(request: DynamicMessage, suffix: String = ""): DynamicMessage {
      val name = request.getField(request.descriptorForType.findFieldByName("name"))
      val text = "${GREETING.get()}, $name!$suffix"
      return DynamicMessage.newBuilder(replyType).setField(replyType.findFieldByName("message"), text).build()
    }
    return ServerServiceDefinition.builder(descriptor)
      .addMethod(methods.getValue("SayHello"), ServerCalls.asyncUnaryCall { request, responses ->
        responses.onNext(reply(request))
        responses.onCompleted()
      })
      .addMethod(methods.getValue("SayHelloStream"), ServerCalls.asyncServerStreamingCall { request, responses ->
        val times = (request.getField(request.descriptorForType.findFieldByName("times")) as Int).takeIf { it > 0 } ?: 3
        for (i in 1..times) responses.onNext(reply(request, " ($i)"))
        responses.onCompleted()
      })
      .build()
  }

  private fun method(method: Descriptors.MethodDescriptor): MethodDescriptor<DynamicMessage, DynamicMessage> =
    MethodDescriptor.newBuilder<DynamicMessage, DynamicMessage>()
      .setType(if (method.isServerStreaming) MethodDescriptor.MethodType.SERVER_STREAMING else MethodDescriptor.MethodType.UNARY)
      .setFullMethodName(MethodDescriptor.generateFullMethodName(method.service.fullName, method.name))
      .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.inputType)))
      .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.outputType)))
      .build()
}

fun main(args: Array<String>) {
  val server = GreeterServer.start(args.firstOrNull()?.toInt() ?: 50051)
  Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
  println("Greeter server on ${InetAddress.getLoopbackAddress().hostAddress}:${server.port}")
  server.awaitTermination()
}
