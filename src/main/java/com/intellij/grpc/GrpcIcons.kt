/*
 * Exposes a single Swing icon, built from a PNG resource on the classpath.
 */
package com.intellij.grpc

import javax.swing.Icon
import javax.swing.ImageIcon

object GrpcIcons {
  // blank placeholder art
  @JvmField
  val Procedure: Icon = ImageIcon(GrpcIcons::class.java.getResource("/icons/procedure.png"))
}
