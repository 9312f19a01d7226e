/*
 * Turns a chapter's raw HTML into display lines, styling tables and a content fingerprint, and
 * links that new text to older plain text through a position map. parseChapter is the only way to
 * build an instance. It cleans the parsed document, extracts the non-empty lines and runs
 * ChapterBuilder on the body. It then overrides the styles of paragraphs that continue a previous
 * one and puts list markers in front of lines. The indented legacy text and its position map are
 * built lazily on first use, and buildMetadata reads that map to report legacy offsets next to the
 * fingerprint.
 */
package com.solviria.reader.nativ.online

import com.solviria.reader.nativ.css.ChapterStyles
import com.solviria.reader.nativ.css.CssParser
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.table.ListMarkerRenderer
import reader.html.ChapterBuilder
import reader.html.ChapterBuilder.BuildResult
import reader.html.ChapterBuilder.HtmlInput
import htmlparser.HtmlParser
import app.text.HtmlTextConverter
import unicode.ControlCharacters
import java.security.MessageDigest

class HtmlChapter private constructor(
    val lines: List<String>,
    val text: String,
    val tables: BuildResult,
    private val continuationParagraphs: Set<Int>,
    val fingerprint: String,
    val legacyText: String,
    val baseUrl: String
) {
    val indentedText: String by lazy { buildIndentedText() }

    /** What the chapter's HTML was parsed into ([tables]). */
    val parsedChapter: BuildResult get() = tables

    /** The text translations are made from: the displayed lines, markers included. */
    val sourceContent: String get() = text

    /** The chapter's address (its base URL); links to it compare against this. */
    val href: String get() = baseUrl

    /** Element ids of the chapter and where they start ([BuildResult.anchorPositions]). */
    val anchorIndex: BuildResult get() = tables
    /**
     * This is null when legacyText is blank; otherwise it maps between the indented legacy text
     * and text, and is built once on first access.
     */
    val legacyChapter: TextPositionMap? by lazy { loadLegacyChapter() }

    /**
     * Maps oldText against this chapter's text; legacyChapter calls it with the indented legacy
     * text.
     */
    fun parseLegacy(oldText: String): TextPositionMap? = TextPositionMap.create(oldText, text)

    /**
     * The result always holds the two version entries and the fingerprint; the legacy offset for
     * position and the legacy length are added only when legacyChapter exists.
     */
    fun buildMetadata(position: Int): Map<String, Any> {
        return buildMap {
            put("raldeVanCoordinateVersion", 1)
            put("raldeVanParserVersion", 1)
            put("raldeVanContentFingerprint", fingerprint)
            legacyChapter?.let { chapter ->
                put("raldeVanLegacyOffset", chapter.toLegacy(position))
                put("raldeVanLegacyLength", chapter.legacyLength)
            }
        }
    }

    private fun buildIndentedText(): String {
        val output = legacyText
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // When no line is left, the result is an empty string rather than a lone newline.
        if (output.isEmpty()) return ""
        // For example, legacyText " a\n\n b " gives the lines "a" and "b", each prefixed with the
        // full-width indent, followed by a final newline.
        return output.joinToString(separator = "\n", postfix = "\n") { indentLine(it) }
    }

    private fun indentLine(line: String): String = "　　$line"

    private fun loadLegacyChapter(): TextPositionMap? {
        if (legacyText.isBlank()) return null
        val newText = indentedText
        return parseLegacy(newText)
    }

    companion object {
        fun parseChapter(
            chapterIndex: Int,
            chapterUrl: String,
            html: String,
            legacyText: String,
            baseUrl: String
        ): HtmlChapter {
            val document = HtmlParser.parse(html, baseUrl)
            // Stylesheet text is collected before the style elements are removed below, so it
            // still reaches CssParser.
            val cssSource = document.select("style").joinToString("\n") { it.data() }
            document.select("script, style, noscript, iframe, [hidden]").remove()
            // Elements hidden by an inline display:none are dropped as well; the match ignores
            // case and allows spacing around the colon.
            val invisibleElements = document.select("[style]")
                .filter { element ->
                    val style = element.attr("style")
                    Regex(
                        pattern = """display\s*:\s*none""",
                        option = RegexOption.IGNORE_CASE
                    ).containsMatchIn(style)
                }
            invisibleElements.forEach { it.remove() }
            val body = document.body()
            body.select("a[href], img[src]").forEach { element ->
                val tagName = element.normalName()
                val attribute = if (tagName == "a") "href" else "src"
                val absUrl = element.absUrl(attribute)
                // Only links and images that resolve to absolute http or https addresses keep
                // their attribute, rewritten to the absolute form; any other value is removed.
                if (absUrl.startsWith("https://") || absUrl.startsWith("http://")) {
                    element.attr(attribute, absUrl)
                } else {
                    element.removeAttr(attribute)
                }
            }
            // Tables are flattened: each row becomes a paragraph and each cell becomes an inline
            // span followed by a space, so cell text stays separated within its row's line.
            body.select("table").forEach { it.tagName("div") }
            body.select("tr").forEach { it.tagName("p") }
            body.select("td, th").forEach { element ->
                element.appendText(" ")
                element.tagName("span")
            }
            // Lines come from the tag-stripped body, trimmed of spaces, tabs and carriage returns;
            // if no non-empty line remains, an IllegalArgumentException is thrown.
            val fallbackText = HtmlTextConverter.stripTags(body.html())
            val initialLines = fallbackText
                .split('\n')
                .map { it.trim(' ', '\t', '\r') }
                .filter { it.isNotEmpty() }
            if (initialLines.isEmpty()) {
                throw IllegalArgumentException("HTML 章节没有可显示正文")
            }
            val chapterHref = chapterIndex.toString()
            // This is null when the document had no stylesheet text.
            val inlineCss = cssSource.takeIf { it.isNotBlank() }
                ?.let { CssParser.parseStylesheet(it) }
            val converted = ChapterBuilder.convert(
                input = HtmlInput(
                    bookId = chapterIndex,
                    chapterIndex = chapterIndex,
                    chapterHref = chapterUrl,
                    fileName = chapterHref,
                    bodyElement = body,
                    inlineCss = inlineCss
                )
            )
            val sourceTable = converted.paragraphSourceTable
            val sourceEntries = sourceTable?.entriesForChapter(chapterIndex).orEmpty()
            // A paragraph whose source key equals the previous one continues that paragraph.
            val continuationIds = sourceEntries
                .indices
                .filter { index ->
                    index > 0 && sourceEntries[index].sourceKey
                        .contentEquals(sourceEntries[index - 1].sourceKey)
                }
                .toSet()
            // One style is made per extracted line, looked up by the same paragraph index. For
            // example, source keys A, A, B give continuationIds {1}, so paragraph 0 suppresses its
            // spacing and paragraph 1 loses its indent, which joins them visually.
            val styleOverrides = initialLines.indices.map { paragraphIndex ->
                val base = converted.paragraphStyleTable
                    ?.styleFor(chapterIndex, paragraphIndex)
                    ?: ParagraphStyle.DEFAULT
                base.copy(
                    textIndent = if (paragraphIndex in continuationIds) 0f else base.textIndent,
                    suppressParagraphSpacing = if (paragraphIndex + 1 in continuationIds) {
                        true
                    } else {
                        base.suppressParagraphSpacing
                    }
                )
            }.toTypedArray()
            // Only the style table is replaced; the rest of the builder's result is kept.
            val styledResult = converted.copy(
                paragraphStyleTable = ChapterStyles(
                    mapOf(chapterIndex to styleOverrides)
                )
            )
            // A paragraph inside a list gets its rendered marker in front of the normalized line;
            // other paragraphs get nothing added.
            val markerAwareLines = initialLines.mapIndexed { paragraphIndex, line ->
                val listContext = styledResult.listContextTable
                    ?.contextFor(chapterIndex, paragraphIndex)
                val marker = listContext?.let(ListMarkerRenderer::renderMarker).orEmpty()
                marker + normalizeLine(line)
            }
            // The lines are joined with newlines and given a trailing newline, so text always ends
            // in one.
            val text = markerAwareLines.joinToString(
                separator = "\n",
                postfix = "\n"
            )
            // This is SHA-256 of the HTML encoded as UTF-8, written as 64 lowercase hex
            // characters.
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(html.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
            return HtmlChapter(
                lines = initialLines,
                text = text,
                tables = styledResult,
                continuationParagraphs = continuationIds,
                fingerprint = fingerprint,
                legacyText = legacyText,
                baseUrl = baseUrl
            )
        }

        /** A paragraph's text with control characters and svg placeholders blanked ([normalizeLine]). */
        fun normalizeParagraph(line: String): String = normalizeLine(line)

        /**
         * Each match of the control-character pattern or the svg pattern becomes one space, so
         * matched text is replaced rather than deleted.
         */
        fun normalizeLine(line: String): String {
            return line
                .replace(Regex(ControlCharacters.pattern()), " ")
                .replace(Regex(HtmlTextConverter.svgPattern), " ")
        }
    }
}
