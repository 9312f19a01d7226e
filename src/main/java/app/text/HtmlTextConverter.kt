/*
 * Turns chapter HTML into reading text. It parses the HTML, walks the body recursively and writes
 * plain text: block elements get line breaks, a small set of inline tags keep whitelisted
 * attributes, and tables and SVGs become placeholders wrapped in zero-width spaces. Counters
 * shared across one walk give the n-th table or svg idx n, and callers match these with
 * getTablePattern and getSvgPattern. stripTags runs the same walk and then removes every remaining
 * tag except img and the placeholders. Literal angle brackets in text are kept as private-use
 * characters during the walk and restored only at the end of stripTags.
 */
package app.text

import htmlparser.HtmlParser
import table.layout.TableDetector
import java.util.regex.Pattern
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

object HtmlTextConverter {

    /** Matches an inline `<svg>...</svg>` block (drawings carry no readable text). */
    const val svgPattern = "(?is)<svg\\b.*?</svg>"

    private val INLINE_TAGS = setOf(
        "a", "img", "em", "strong", "b", "i", "u", "s", "span", "sup", "sub"
    )
    private val BLOCK_TAGS = setOf(
        "p", "div", "blockquote", "section", "article",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "li", "ul", "ol", "dl", "dt", "dd",
        "br", "hr", "pre", "footer", "aside",
        "details", "summary",
        "figure", "figcaption", "address"
    )
    /**
     * This must match the exact text appendNode writes for a table; group 1 captures the index
     * digits.
     */
    private val TABLE_PLACEHOLDER =
        Pattern.compile("\u200B<rdy-table idx=\"(\\d+)\"/>\u200B")
    private val SVG_PLACEHOLDER =
        Pattern.compile("\u200B<rdy-svg idx=\"(\\d+)\"/>\u200B")
    private const val ATTR_CLASS = "class"
    private const val ATTR_CFI_STEP = "data-cfi-step"
    /**
     * Only these attributes are copied onto kept inline tags, and every other attribute is
     * dropped.
     */
    private val KEPT_ATTRIBUTES = setOf(
        "href", "src", "id", "style", "epub:type", "alt", "title", ATTR_CLASS, ATTR_CFI_STEP
    )

    fun getTablePattern(): Pattern = TABLE_PLACEHOLDER

    fun getSvgPattern(): Pattern = SVG_PLACEHOLDER

    private fun escapeAttribute(value: String): String =
        value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Attribute names are lowercased before the whitelist check, so HREF passes and is written out
     * as href.
     */
    private fun openTagWithAttributes(el: Element): String {
        val tag = el.tagName().lowercase()
        val sb = StringBuilder()
        sb.append("<").append(tag)
        for (attribute in el.attributes()) {
            val attr = attribute.key.lowercase()
            if (attr !in KEPT_ATTRIBUTES) continue
            sb.append(" ").append(attr).append("=\"")
                .append(escapeAttribute(attribute.value)).append("\"")
        }
        sb.append(">")
        return sb.toString()
    }

    /**
     * Unlike openTagWithAttributes, the caller supplies the attribute set here, and the tag closes
     * itself with no children; img uses this path.
     */
    private fun selfClosingTagWithAttributes(el: Element, attrs: Set<String>): String {
        val tag = el.tagName().lowercase()
        val sb = StringBuilder()
        sb.append("<").append(tag)
        for (attribute in el.attributes()) {
            val key = attribute.key.lowercase()
            if (key !in attrs) continue
            sb.append(" ").append(key).append("=\"")
                .append(escapeAttribute(attribute.value)).append("\"")
        }
        sb.append(" />")
        return sb.toString()
    }

    private fun extractText(html: String, keepWhitelist: Boolean): String {
        val doc = HtmlParser.parse(html)
        val body = doc.body()
        val sb = StringBuilder()
        // Each IntArray(1) is a mutable counter passed by reference through the recursion, so on
        // every call table and svg indexes start at 0 and rise in document order.
        appendNode(body, sb, keepWhitelist, IntArray(1), IntArray(1), false)
        // Runs of three or more newlines collapse to one blank line, e.g. "a\n\n\n\nb" becomes
        // "a\n\nb".
        return sb.toString().replace(Regex("\\n{3,}"), "\n\n").trimWhitespace()
    }

    private fun appendNode(
        node: Node,
        sb: StringBuilder,
        keepWhitelist: Boolean,
        tableCounter: IntArray,
        svgCounter: IntArray,
        preserveWhitespace: Boolean
    ) {
        when (node) {
            is TextNode -> {
                // Inside pre, each space becomes a no-break space and each tab becomes four, so
                // the later double-space collapse and the trimming keep them; carriage returns are
                // dropped.
                if (preserveWhitespace) {
                    // 尖括号先用私用区字符占位，stripTags 末尾再还原
                    for (ch in node.getWholeText()) {
                        when (ch) {
                            ' ' -> sb.append('\u00A0')
                            '\t' -> sb.append("\u00A0\u00A0\u00A0\u00A0")
                            '\r' -> {}
                            '<' -> sb.append('\uE000')
                            '>' -> sb.append('\uE001')
                            else -> sb.append(ch)
                        }
                    }
                } else {
                    // Outside pre, jsoup's text() normalises whitespace, so runs of spaces and
                    // newlines become single spaces.
                    sb.append(node.text().replace('<', '\uE000').replace('>', '\uE001'))
                }
            }
            is Element -> {
                val tag = node.tagName().lowercase()
                when (tag) {
                    "br" -> {
                        sb.append("\n")
                        return
                    }
                    "hr" -> {
                        sb.append("\n———\n")
                        return
                    }
                    "rt", "rp" -> {
                        return
                    }
                }
                when {
                    !keepWhitelist && tag == "img" -> {
                        sb.append(selfClosingTagWithAttributes(node, setOf("src", "alt")))
                    }
                    keepWhitelist && tag == "img" -> {
                        sb.append(selfClosingTagWithAttributes(node, setOf("src", "alt", "id", ATTR_CLASS)))
                    }
                    // A table that isLinkTable accepts falls through to the final branch, because
                    // table is not in BLOCK_TAGS, so only its children's text is written. Any
                    // other table becomes a placeholder on its own line.
                    tag == "table" && !TableDetector.isLinkTable(node) -> {
                        // Post-increment: the first table gets idx 0 and leaves the counter at 1.
                        val idx = tableCounter[0]++
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                        sb.append("\u200B<rdy-table idx=\"")
                            .append(idx)
                            .append("\"/>\u200B")
                            .append("\n")
                    }
                    tag == "svg" -> {
                        val svgIdx = svgCounter[0]++
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                        sb.append("\u200B<rdy-svg idx=\"")
                            .append(svgIdx)
                            .append("\"/>\u200B")
                            .append("\n")
                    }
                    // Inline tags are rebuilt with their whitelisted attributes and an explicit
                    // closing tag, so each kept tag is written as a matched pair.
                    keepWhitelist && tag in INLINE_TAGS -> {
                        sb.append(openTagWithAttributes(node))
                        for (child in node.childNodes()) {
                            appendNode(child, sb, keepWhitelist, tableCounter, svgCounter, preserveWhitespace)
                        }
                        sb.append("</").append(tag).append(">")
                    }
                    // A closed details writes only its summary elements and any bare text nodes,
                    // since the skip applies only to other elements; an open details writes every
                    // child.
                    tag == "details" -> {
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                        val isOpen = node.hasAttr("open")
                        val children = node.childNodes()
                        for (child in children) {
                            if (!isOpen && child is Element && child.tagName().lowercase() != "summary") {
                                continue
                            }
                            appendNode(child, sb, keepWhitelist, tableCounter, svgCounter, preserveWhitespace)
                        }
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                    }
                    tag == "summary" -> {
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                        // ▼ marks a summary inside an open details; ▶ marks a closed one or a
                        // summary whose parent is not details.
                        val parentIsOpen = node.parent()
                            ?.let { it.tagName().lowercase() == "details" && it.hasAttr("open") }
                            ?: false
                        val marker = if (parentIsOpen) "▼ " else "▶ "
                        sb.append(marker)
                        for (child in node.childNodes()) {
                            appendNode(child, sb, keepWhitelist, tableCounter, svgCounter, preserveWhitespace)
                        }
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                    }
                    // Block elements start and end on a new line without doubling a newline that
                    // is already there; pre switches its whole subtree to whitespace-preserving
                    // mode.
                    tag in BLOCK_TAGS -> {
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                        val childPreserve = preserveWhitespace || tag == "pre"
                        val children = node.childNodes()
                        for (child in children) {
                            appendNode(child, sb, keepWhitelist, tableCounter, svgCounter, childPreserve)
                        }
                        if (sb.isNotEmpty() && sb.last() != '\n') sb.append("\n")
                    }
                    else -> {
                        for (child in node.childNodes()) {
                            appendNode(child, sb, keepWhitelist, tableCounter, svgCounter, preserveWhitespace)
                        }
                    }
                }
            }
        }
    }

    /**
     * The regex removes opening and closing tags whose name is not img, rdy-table or rdy-svg, e.g.
     * <em class="x">hi</em> becomes hi. The private-use characters are turned back into angle
     * brackets only after that, so text such as a<b from the source is never read as a tag.
     */
    fun stripTags(html: String?): String {
        if (html.isNullOrEmpty()) return ""
        val preserved = toTextWithPlaceholders(html)
        return preserved
            .replace(Regex("</?(?!img\\b|rdy-table\\b|rdy-svg\\b)[a-zA-Z][a-zA-Z0-9-]*(?:\\s+[^>]*)?>"), "")
            .replace(Regex(" {2,}"), " ")
            .trimWhitespace()
            .replace('\uE000', '<')
            .replace('\uE001', '>')
    }

    fun toTextWithPlaceholders(html: String?): String {
        if (html.isNullOrEmpty()) return ""
        return extractText(html, keepWhitelist = true)
    }

    /**
     * Only space, tab, CR and LF are trimmed, so no-break spaces from pre survive. For an
     * all-whitespace string, start moves past end and substring(start, start) returns an empty
     * string.
     */
    private fun String.trimWhitespace(): String {
        var start = 0
        var end = length - 1
        while (start <= end && (this[start] == ' ' || this[start] == '\t' || this[start] == '\r' || this[start] == '\n')) {
            start++
        }
        while (end > start && (this[end] == ' ' || this[end] == '\t' || this[end] == '\r' || this[end] == '\n')) {
            end--
        }
        return substring(start, end + 1)
    }
}
