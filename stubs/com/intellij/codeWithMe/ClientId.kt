// Stand-in for the IDE's ClientId: there is only the local client here.
package com.intellij.codeWithMe

object ClientId {
  val currentOrNull: String? get() = null
}
