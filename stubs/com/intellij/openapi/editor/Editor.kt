// Stand-in for the IDE's editor: a document with a caret.
package com.intellij.openapi.editor

class Document(initialText: String) {
  private val buffer = StringBuilder(initialText)
  val text: String get() = buffer.toString()
  /**
   * Needs no write action here, unlike the IDE's Document.
   */
  fun insertString(offset: Int, s: String) { buffer.insert(offset, s) }
  fun replaceString(start: Int, end: Int, s: String) { buffer.replace(start, end, s) }
}

class CaretModel(var offset: Int) {
  fun moveToOffset(offset: Int) { this.offset = offset }
}

interface Editor {
  val document: Document
  val caretModel: CaretModel
}

class EditorImpl(override val document: Document, offset: Int) : Editor {
  override val caretModel = CaretModel(offset)
}
