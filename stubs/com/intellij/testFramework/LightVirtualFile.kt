// Stand-in for the IDE's LightVirtualFile: a file held in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(override val name: String, private val text: String) : VirtualFile() {
  override val path: String get() = "/light/$name"
  override val parent: VirtualFile get() = this
  override fun contentsToString(): String = text
}
