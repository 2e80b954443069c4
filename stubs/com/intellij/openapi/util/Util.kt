// Stand-in for the IDE's com.intellij.openapi.util: TextRange, SystemInfo and the NlsSafe annotation.
package com.intellij.openapi.util

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class NlsSafe

class TextRange(val startOffset: Int, val endOffset: Int) {
  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  /**
   * Includes endOffset, unlike the IDE's TextRange.contains, which excludes it.
   */
  fun contains(offset: Int): Boolean = offset in startOffset..endOffset
  override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
  override fun hashCode() = startOffset * 31 + endOffset
  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmStatic fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}

object SystemInfo {
  private val os = System.getProperty("os.name").lowercase()
  @JvmField val isWindows = os.startsWith("windows")
  @JvmField val isMac = os.startsWith("mac")
  @JvmField val isUnix = !isWindows
}
