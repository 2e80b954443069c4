package com.intellij.grpc

import com.intellij.stub.StandInIde
import com.intellij.stub.server.GreeterServer
import io.grpc.Server
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import java.nio.file.Path

/** Test helper: the stand-in Greeter server on a free loopback port, and project folders to send requests from. */
abstract class GreeterProject {
  companion object {
    lateinit var server: Server

    @JvmStatic @BeforeAll
    fun startServer() {
      server = GreeterServer.start()
    }

    @JvmStatic @AfterAll
    fun stopServer() {
      server.shutdownNow()
    }
  }

  val port: Int get() = server.port

  /** A project folder holding [files] (name to text); `greeter.proto` stands for the server's own proto. */
  fun project(vararg files: Pair<String, String>): StandInIde {
    val folder = Files.createTempDirectory("grpc-project")
    files.forEach { (name, text) ->
      Files.writeString(folder.resolve(name), if (name == "greeter.proto" && text.isEmpty()) greeterProto() else text)
    }
    return StandInIde(folder)
  }

  fun greeterProto(): String = GreeterServer::class.java.getResource("/greeter/greeter.proto")!!.readText()
}
