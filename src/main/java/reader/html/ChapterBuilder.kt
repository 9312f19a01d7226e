package reader.html

import app.color.ElementCtx
import com.solviria.reader.nativ.codec.ParagraphEntry
import com.solviria.reader.nativ.codec.ParagraphSourceTable
import com.solviria.reader.nativ.codec.SpineRange
import com.solviria.reader.nativ.css.ChapterStyles
import com.solviria.reader.nativ.css.CssRuleResolver
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.table.ListContext
import com.solviria.reader.nativ.css.table.ListContextTable
import com.solviria.reader.nativ.css.table.ListMarkerRenderer
import java.util.TreeMap
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Turns a chapter's XHTML body into the paragraphs the engine lays out: every block element that
 * holds text directly (p, h1..h6, li, div with text, pre...) gives one paragraph, `<br>` splits
 * one. For each paragraph it records where it comes from (the element's CFI step path and its
 * first char in the chapter text), its cascaded CSS style when a stylesheet is given, and for
 * list items the list context its marker is drawn from.
 */
object ChapterBuilder {

    data class HtmlInput(
        val bookId: Int,
        val chapterIndex: Int,
        val chapterHref: String,
        val fileName: String,
        val bodyElement: Element,
        val inlineCss: CssRuleResolver? = null,
    )

    data class BuildResult(
        val paragraphs: List<String>,
        val paragraphSourceTable: ParagraphSourceTable?,
        val paragraphStyleTable: ChapterStyles?,
        val listContextTable: ListContextTable?,
        /** Element ids (anchors) -> chapter char offset of the first paragraph at or inside them. */
        val rawAnchors: Map<String, Int> = emptyMap(),
    ) {
        /** The paragraphs joined by '\n', as the chapter text. */
        val text: String get() = paragraphs.joinToString("\n")

        /** Same as [rawAnchors]: element id -> chapter char offset. */
        val anchorPositions: Map<String, Int> get() = rawAnchors
    }

    private val blockTags = setOf(
        "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "blockquote", "pre", "section",
        "article", "header", "footer", "aside", "figure", "figcaption", "dt", "dd", "dl", "ul",
        "ol", "table", "tr", "td", "th", "caption", "nav", "main", "address", "hr", "center",
    )
    private val untranslatableTags = setOf("pre", "code", "svg", "math", "table", "tr", "td", "th")

    private class Paragraph(
        val text: String,
        val element: Element,
        val steps: IntArray,
        val list: ListContext?,
        /** Per text node: its steps below [element] and, per source char (and its end), the offset in [text]. */
        val textSteps: List<IntArray> = emptyList(),
        val textOffsets: List<IntArray> = emptyList(),
        /** Ids of the inline elements read into [text]. */
        val ids: List<String> = emptyList(),
    )

    fun convert(input: HtmlInput): BuildResult {
        val paragraphs = mutableListOf<Paragraph>()
        // Step paths start at the body's own CFI step under <html> (4), as the codec and the progress policy read them.
        collect(input.bodyElement, intArrayOf(4), 0, paragraphs)

        val entries = mutableListOf<ParagraphEntry>()
        val positions = TreeMap<Int, Int>()
        val styles = ArrayList<ParagraphStyle>(paragraphs.size)
        val lists = HashMap<Int, ListContext>()
        val anchors = LinkedHashMap<String, Int>()
        var offset = 0
        paragraphs.forEachIndexed { index, paragraph ->
            val marker = paragraph.list?.let { ListMarkerRenderer.renderMarker(it) }.orEmpty()
            entries.add(
                ParagraphEntry(
                    elementSteps = paragraph.steps,
                    chapterStart = offset,
                    isUntranslatable = paragraph.element.parents().any { it.normalName() in untranslatableTags } ||
                        paragraph.element.normalName() in untranslatableTags,
                    markerLength = marker.length,
                    textSteps = paragraph.textSteps,
                    textOffsets = paragraph.textOffsets,
                )
            )
            positions[offset] = index
            val element = paragraph.element
            (paragraph.ids + (listOf(element) + element.parents()).map { it.id() })
                .forEach { id -> id.takeIf { it.isNotEmpty() }?.let { anchors.putIfAbsent(it, offset) } }
            paragraph.list?.let { lists[index] = it }
            styles.add(styleOf(input.inlineCss, paragraph.element))
            // Marker, text and one separator, as the navigator counts them.
            offset += marker.length + paragraph.text.length + 1
        }

        val table = ParagraphSourceTable(
            chapterEntries = mapOf(input.chapterIndex to entries),
            chapterPositionIndex = mapOf(input.chapterIndex to positions),
            spineChapterMap = listOf(SpineRange(input.chapterIndex, input.chapterHref, input.chapterIndex, input.chapterIndex)),
        )
        return BuildResult(
            paragraphs = paragraphs.map { it.text },
            paragraphSourceTable = table,
            paragraphStyleTable = ChapterStyles(mapOf(input.chapterIndex to styles.toTypedArray())),
            listContextTable = if (lists.isEmpty()) null else ListContextTable(mapOf(input.chapterIndex to lists)),
            rawAnchors = anchors,
        )
    }

    /** Depth-first over [element]: blocks with direct text become paragraphs, others are entered. */
    private fun collect(element: Element, steps: IntArray, listDepth: Int, out: MutableList<Paragraph>) {
        var elementIndex = 0
        val first = out.size
        val inline = StringBuilder()
        // The text nodes read into [inline]: their steps below [element] and where they start in it.
        val nodes = mutableListOf<Pair<IntArray, Int>>()
        // Ids of the inline elements read into [inline].
        val ids = mutableListOf<String>()
        fun flush() {
            val (text, map) = normalize(inline.toString())
            val offsets = nodes.mapIndexed { i, (_, start) ->
                val end = nodes.getOrNull(i + 1)?.second ?: inline.length
                IntArray(end - start + 1) { map[start + it] }
            }
            if (text.isNotEmpty()) { out.add(Paragraph(text, element, steps, listContextOf(element, listDepth), nodes.map { it.first }, offsets, ids.toList())); ids.clear() }
            inline.setLength(0)
            nodes.clear()
        }
        // An inline element's text as jsoup's wholeText gives it, each text node recorded (CFI steps: elements even, text odd).
        fun appendInline(parent: Element, path: IntArray) {
            var elements = 0
            for (child in parent.childNodes()) when {
                child is TextNode -> { nodes.add(path + (elements * 2 + 1) to inline.length); inline.append(child.wholeText) }
                child is Element -> { elements++; ids += child.id(); if (child.normalName() == "br") inline.append('\n') else appendInline(child, path + elements * 2) }
            }
        }
        for (node: Node in element.childNodes()) {
            when (node) {
                is TextNode -> { nodes.add(intArrayOf(elementIndex * 2 + 1) to inline.length); inline.append(node.wholeText) }
                is Element -> {
                    elementIndex++
                    val childSteps = steps + (elementIndex * 2)
                    val tag = node.normalName()
                    when {
                        tag == "br" -> flush()
                        tag in blockTags -> {
                            flush()
                            val depth = if (tag == "ul" || tag == "ol") listDepth + 1 else listDepth
                            collect(node, childSteps, depth, out)
                        }
                        tag == "img" || tag == "image" -> Unit
                        else -> { ids += node.id(); appendInline(node, intArrayOf(elementIndex * 2)) }
                    }
                }
            }
        }
        flush()
        if (element.normalName() == "li" && out.size > first && out[first].list == null) {
            val p = out[first]
            out[first] = Paragraph(p.text, p.element, p.steps, listContextOf(element, listDepth), p.textSteps, p.textOffsets, p.ids)
        }
    }

    private fun listContextOf(element: Element, listDepth: Int): ListContext? {
        if (element.normalName() != "li") return null
        val list = element.parent() ?: return null
        val tag = list.normalName().takeIf { it == "ol" || it == "ul" } ?: return null
        val start = if (tag == "ol") list.attr("start").toIntOrNull() ?: 1 else 1
        val index = start + element.elementSiblingIndex()
        val declared = (element.attr("style") + ";" + list.attr("style"))
            .split(';')
            .firstOrNull { it.substringBefore(':').trim().equals("list-style-type", ignoreCase = true) }
            ?.substringAfter(':')
            ?.let { ListMarkerRenderer.toPublicStyle(ListMarkerRenderer.parseStyleType(it)) }
        return ListContext(tag, (listDepth - 1).coerceAtLeast(0), index, declared)
    }

    private fun styleOf(css: CssRuleResolver?, element: Element): ParagraphStyle {
        css ?: return ParagraphStyle.DEFAULT
        val ancestors = element.parents().reversed().map { ctxOf(it) }
        val own = ctxOf(element)
        return css.computeStyle(own.tagName, own.classes, own.idValue, ancestors, null, own.attributes)
    }

    private fun ctxOf(element: Element): ElementCtx = ElementCtx(
        tagName = element.normalName(),
        classes = element.classNames().toList(),
        idValue = element.id().takeIf { it.isNotEmpty() },
        attributes = element.attributes().associate { it.key to it.value },
    )

    /**
     * Collapses runs of white space to one space and trims; non-breaking spaces stay. Also gives,
     * for each char of [text] and its end, the offset it lands on in the result.
     */
    private fun normalize(text: String): Pair<String, IntArray> {
        val out = StringBuilder()
        val map = IntArray(text.length + 1)
        var space = false
        text.forEachIndexed { i, c ->
            if (c in " \t\r\n\u000C") space = out.isNotEmpty()
            else { if (space) out.append(' '); space = false }
            map[i] = out.length
            if (c !in " \t\r\n\u000C") out.append(c)
        }
        map[text.length] = out.length
        return out.toString() to map
    }
}
