// Stand-in for the IDE's progress manager: nothing is ever cancelled here.
package com.intellij.openapi.progress

class ProgressIndicator

class ProgressManager {
  val progressIndicator: ProgressIndicator? get() = null

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance(): ProgressManager = instance
    @JvmStatic fun checkCanceled() {}
  }
}
