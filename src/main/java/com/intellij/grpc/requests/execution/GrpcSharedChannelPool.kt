/*
 * Keeps one application-wide cache of gRPC channels keyed by request identity, building a channel
 * the first time an identity is looked up and reusing it afterwards. Channels are built with
 * OpenSSL switched off through a system property, so the JDK TLS provider handles secure
 * connections. On dispose, every cached channel is shut down, briefly awaited and forced down if
 * still running, and the number that terminated is logged.
 */
package com.intellij.grpc.requests.execution

import com.intellij.grpc.restClient.execution.GrpcRequestIdentity
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.ConcurrentFactoryMap
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit

private const val NO_OPENSSL_PROPERTY = "io.grpc.netty.shaded.io.netty.handler.ssl.noOpenSsl"

@Service(Service.Level.APP)
class GrpcSharedChannelPool : Disposable {
  /**
   * The factory map calls createChannel for a missing key during lookup, so reads through this map
   * both fetch and populate it.
   */
  private val channels: ConcurrentMap<GrpcRequestIdentity, ManagedChannel> = ConcurrentFactoryMap.createMap {
    createChannel(it)
  }

  override fun dispose() {
    val successfullyShutdown = channels.values.count { disposeChannel(it) }
    Logger.getInstance(GrpcSharedChannelPool::class.java)
      .warn("$successfullyShutdown out of ${channels.size} channels were shutdown normally")
  }

  fun getOrCreateChannel(grpcRequestIdentity: GrpcRequestIdentity): ManagedChannel {
    val cachedChannel = channels[grpcRequestIdentity]
    assert(cachedChannel != null) { "Cached gRPC channel was 'null' but must be 'not null'" }
    return cachedChannel!!
  }

  internal fun createChannel(grpcRequestIdentity: GrpcRequestIdentity): ManagedChannel {
    return createWithJdkSslProvider(grpcRequestIdentity) { requestIdentity ->
      val builder: ManagedChannelBuilder<*> = ManagedChannelBuilder.forAddress(requestIdentity.host, requestIdentity.port)
      builder.apply {
        if (requestIdentity.secureConnection) {
          useTransportSecurity()
        } else {
          usePlaintext()
        }
      }

      builder.build()
    }
  }

  // Builds the channel with OpenSSL disabled so that the JDK SSL provider is used
  private fun createWithJdkSslProvider(
    grpcRequestIdentity: GrpcRequestIdentity,
    channelBuilder: (GrpcRequestIdentity) -> ManagedChannel
  ) : ManagedChannel {
    // Only the text "true", in any letter case, counts as already disabled; a missing or other
    // value leads to the property being set just for this build.
    val openSslAlreadyDisabled = System.getProperty(NO_OPENSSL_PROPERTY)?.toBoolean() ?: false
    return if (!openSslAlreadyDisabled) {
      System.setProperty(NO_OPENSSL_PROPERTY, "true")
      val channel = channelBuilder(grpcRequestIdentity)
      System.setProperty(NO_OPENSSL_PROPERTY, "false")
      channel
    } else {
      channelBuilder(grpcRequestIdentity)
    }
  }

  private fun disposeChannel(channel: ManagedChannel): Boolean {
    if (!channel.isShutdown) {
      channel.shutdown()
    }
    if (!channel.isTerminated) {
      // Allows an orderly shutdown up to 100 ms before falling back to shutdownNow.
      channel.awaitTermination(100, TimeUnit.MILLISECONDS)
    }
    if (!channel.isTerminated) {
      channel.shutdownNow()
      Logger.getInstance(GrpcSharedChannelPool::class.java).warn("Force gRPC channel '${channel.authority()}' shutdown")
    }
    // This can still be false if the forced shutdown has not finished, which lowers the count that
    // dispose logs.
    return channel.isTerminated
  }
}
