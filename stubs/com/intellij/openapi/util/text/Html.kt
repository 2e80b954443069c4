// Stand-in for the IDE's HTML building helpers: real HTML with escaped text.
package com.intellij.openapi.util.text

open class HtmlChunk(private val html: String) {
  fun code(): HtmlChunk = HtmlChunk("<code>$html</code>")
  fun bold(): HtmlChunk = HtmlChunk("<b>$html</b>")
  override fun toString() = html

  companion object {
    @JvmStatic fun text(text: String) = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
    @JvmStatic fun br() = HtmlChunk("<br/>")
  }
}

class HtmlBuilder {
  private val html = StringBuilder()
  fun append(chunk: HtmlChunk): HtmlBuilder = apply { html.append(chunk) }
  fun appendRaw(raw: String): HtmlBuilder = apply { html.append(raw) }
  /**
   * The link target is inserted unescaped here, whereas the IDE's HTML builder escapes attribute
   * values.
   */
  fun appendLink(target: String, text: String): HtmlBuilder = apply { html.append("<a href=\"$target\">").append(HtmlChunk.text(text)).append("</a>") }
  fun wrapWithHtmlBody(): HtmlChunk = HtmlChunk("<html><body>$html</body></html>")
  override fun toString() = html.toString()
}

object StringUtil {
  @JvmStatic fun repeat(s: String, count: Int): String = s.repeat(count)
}
