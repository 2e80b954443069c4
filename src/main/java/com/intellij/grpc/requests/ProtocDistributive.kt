/*
 * Each constant pairs a protoc download URL for ACCEPTED_VERSION with a check on the running OS.
 * Order matters, because chooseUrlForCurrentOS takes the first match and SystemInfo.isUnix is also
 * true on macOS, so PROTOC_MAC must come first.
 */
package com.intellij.grpc.requests

import com.intellij.openapi.util.SystemInfo

internal enum class ProtocDistributive(val url: String, val acceptsCurrentOS: () -> Boolean) {
  PROTOC_MAC(
    "https://repo1.maven.org/maven2/com/google/protobuf/protoc/$ACCEPTED_VERSION/protoc-$ACCEPTED_VERSION-osx-x86_64.exe",
    { SystemInfo.isMac }
  ),
  PROTOC_UNIX(
    "https://repo1.maven.org/maven2/com/google/protobuf/protoc/$ACCEPTED_VERSION/protoc-$ACCEPTED_VERSION-linux-x86_64.exe",
    { SystemInfo.isUnix }
  ),
  PROTOC_WINDOWS(
    "https://repo1.maven.org/maven2/com/google/protobuf/protoc/$ACCEPTED_VERSION/protoc-$ACCEPTED_VERSION-windows-x86_64.exe",
    { SystemInfo.isWindows }
  );
}
