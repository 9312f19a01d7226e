/*
 * Turns OCR JSON made of blocks, lines and elements into element boxes tied to UTF-16 offsets in
 * the page text, and turns offset ranges back into page rectangles. boxesForRange parses and clips
 * in one call, while parseElementBoxes followed by boxesForElements lets a caller parse once and
 * clip many times. Sentence handling is separate: it tokenizes the page text, moves stranded
 * opening quotes, joins ranges broken only by line breaks, and splits a lone CJK run at its
 * sentence ends. Every offset refers to the same pageText string passed to each call.
 */
package org.readium.r2.shared.publication.pdf

import android.graphics.RectF
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit
import org.readium.r2.shared.util.tokenizer.DefaultTextContentTokenizer

/**
 * Parses OCR bounding-box JSON and maps page-text offsets to OCR element boxes and sentence
 * ranges.
 */
public object PdfOcrBoundingBoxJson {

    /**
     * Picks the axis that boxForRange clips along: the x axis for HORIZONTAL_LTR and the y axis
     * for VERTICAL_RTL.
     */
    public enum class WritingMode {

        HORIZONTAL_LTR,

        VERTICAL_RTL,
    }

    /**
     * One OCR element with its offsets in the page text, its box, the writing mode and region of
     * its line, and the offsets of that line in the page text.
     */
    public data class ElementBox(
        val text: String,
        val startOffset: Int,
        val endOffset: Int,
        val box: RectF,
        val writingMode: WritingMode,
        val regionId: Int,
        val lineStartOffset: Int,
        val lineEndOffset: Int,
    )

    /** A sentence plus its UTF-16 offsets in the page text. */
    public data class SentenceRange(
        val text: String,
        val startOffset: Int,
        val endOffset: Int,
    )

    public fun buildRequestJson(blocks: JSONArray): String =
        JSONObject()
            .put("coordinate", "normalized_page")
            .put("blocks", blocks)
            .toString()

    /** Splits the page text into sentences and returns the one containing the offset, or the nearest one. */
    public fun sentenceAt(
        pageText: String,
        languageTag: String?,
        charOffset: Int,
    ): SentenceRange? {
        /**
         * A blank page yields no sentence, even for an offset inside it.
         */
        if (pageText.isBlank()) return null

        val sentences = tokenizeSentences(pageText, languageTag)
        /**
         * Fallback that treats the whole page text as one sentence.
         */
        if (sentences.isEmpty()) {
            return SentenceRange(
                text = pageText,
                startOffset = 0,
                endOffset = pageText.length,
            ).takeIf { pageText.isNotEmpty() }
        }

        /**
         * Out-of-range offsets are clamped, so on a 100-character text an offset of 500 becomes 99
         * and -3 becomes 0.
         */
        val offset = charOffset.coerceIn(0, pageText.lastIndex.coerceAtLeast(0))
        /**
         * Ranges are half-open, so an offset on whitespace between two sentences matches none and
         * falls through to the nearest-sentence search.
         */
        sentences.firstOrNull { offset in it.startOffset until it.endOffset }?.let { return it }

        /**
         * Gap from the offset to a range; for offset 10, range [12,20) gives 2 and range [3,9)
         * gives 1.
         */
        fun distance(range: SentenceRange): Int =
            when {
                offset < range.startOffset -> range.startOffset - offset
                offset >= range.endOffset -> offset - range.endOffset
                else -> 0
            }
        /**
         * On a tie, minBy keeps the earlier sentence.
         */
        return sentences.minBy(::distance)
    }

    /** Looks up the element texts in the page text in order, continuing the search across OCR lines. */
    public fun parseElementBoxes(
        boundingBoxesJson: String,
        pageText: String,
    ): List<ElementBox> {
        val result = mutableListOf<ElementBox>()
        // One cursor shared across all blocks and lines, so a repeated word maps to its next
        // occurrence after the previous element rather than to its first occurrence in the page.
        var searchStart = 0
        val blocks = JSONObject(boundingBoxesJson).optJSONArray("blocks") ?: return emptyList()

        for (blockIndex in 0 until blocks.length()) {
            val block = blocks.optJSONObject(blockIndex) ?: continue
            val lines = block.optJSONArray("lines") ?: continue
            for (lineIndex in 0 until lines.length()) {
                val line = lines.optJSONObject(lineIndex) ?: continue
                // A line without a known writing mode or a non-negative region id is skipped along
                // with all of its elements.
                val lineWritingMode = readWritingMode(line) ?: continue
                val lineRegionId = optRegionId(line) ?: continue
                val lineText = line.optString("text")
                // The line is located from the cursor without moving it; when it is not found, its
                // start falls back to the cursor.
                val lineSearchStart = pageText.indexOf(lineText, searchStart).takeIf { it >= 0 } ?: searchStart
                val lineEndOffset = (lineSearchStart + lineText.length).coerceAtMost(pageText.length)
                val elements = line.optJSONArray("elements") ?: continue
                for (elementIndex in 0 until elements.length()) {
                    val element = elements.optJSONObject(elementIndex) ?: continue
                    val text = element.optString("text")
                    if (text.isBlank()) continue

                    // For example, with the cursor at 40 and "foo" found at 52, the span is
                    // [52,55) and the cursor moves to 55; text that is not found is placed at the
                    // cursor, and its end may pass the page length.
                    val spanStart = pageText.indexOf(text, searchStart).takeIf { it >= 0 } ?: searchStart
                    val spanEnd = spanStart + text.length
                    searchStart = spanEnd.coerceAtMost(pageText.length)
                    // An element with no usable box still advances the cursor but adds no entry.
                    parseBox(element.optJSONObject("box"))?.let { box ->
                        result +=
                            ElementBox(
                                text = text,
                                startOffset = spanStart,
                                endOffset = spanEnd,
                                box = box,
                                writingMode = lineWritingMode,
                                regionId = lineRegionId,
                                lineStartOffset = lineSearchStart,
                                lineEndOffset = lineEndOffset,
                            )
                    }
                }
            }
        }
        return result
    }

    /**
     * Finds every OCR element intersecting a page-text range.
     * Partial overlaps clip the element box to the covered fraction of the element, along the
     * line direction given by the writing mode.
     */
    public fun boxesForRange(
        boundingBoxesJson: String,
        pageText: String,
        charStart: Int,
        charEnd: Int,
    ): List<RectF> {
        // Reparses the JSON on every call; boxesForElements reuses a parsed list.
        val elements = parseElementBoxes(boundingBoxesJson, pageText)
        return elements.mapNotNull { element ->
            boxForRange(element, charStart, charEnd)
        }
    }

    /** Returns the boxes of the already parsed elements intersecting the offset range. */
    public fun boxesForElements(
        elementBoxes: List<ElementBox>,
        charStart: Int,
        charEnd: Int,
    ): List<RectF> = elementBoxes.mapNotNull { element -> boxForRange(element, charStart, charEnd) }

    private fun boxForRange(
        element: ElementBox,
        charStart: Int,
        charEnd: Int,
    ): RectF? {
        // Start and end may be given in either order.
        val start = minOf(charStart, charEnd)
        val end = maxOf(charStart, charEnd)
        val fullEndExclusive = element.endOffset
        val intersectStart = maxOf(element.startOffset, start)
        val intersectEndExclusive = minOf(fullEndExclusive, end)
        // No overlap, or an empty range, gives no box.
        if (intersectStart >= intersectEndExclusive) return null
        val b = element.box
        // Full coverage returns the element's own RectF instance.
        if (intersectStart == element.startOffset && intersectEndExclusive == element.endOffset) {
            return b
        }
        // The divisor is at least 1, so a zero-length element does not divide by zero.
        val span = maxOf(element.endOffset - element.startOffset, 1).toFloat()
        // Example: element [10,20) and range [12,20) give fractions 0.2 and 1.0, so a box with
        // left 100 and width 50 becomes 110 to 150.
        val orderStart = (intersectStart - element.startOffset).toFloat() / span
        val orderEnd = (intersectEndExclusive - element.startOffset).toFloat() / span
        val out =
            when (element.writingMode) {
                WritingMode.HORIZONTAL_LTR -> {
                    val l = b.left + b.width() * orderStart
                    val r = b.left + b.width() * orderEnd
                    // Clamping between min and max keeps the result inside the box even when left
                    // is greater than right.
                    val lo = minOf(b.left, b.right)
                    val hi = maxOf(b.left, b.right)
                    RectF(l.coerceIn(lo, hi), b.top, r.coerceIn(lo, hi), b.bottom)
                }

                // Vertical lines are clipped from top toward bottom by the same fractions.
                WritingMode.VERTICAL_RTL -> {
                    val t = b.top + b.height() * orderStart
                    val bMax = b.top + b.height() * orderEnd
                    val lo = minOf(b.top, b.bottom)
                    val hi = maxOf(b.top, b.bottom)
                    RectF(b.left, t.coerceIn(lo, hi), b.right, bMax.coerceIn(lo, hi))
                }
            }
        // Clipped boxes with zero area are dropped.
        return out.takeIf { it.width() > 0f && it.height() > 0f }
    }

    public fun tokenizeSentences(
        pageText: String,
        languageTag: String?,
    ): List<SentenceRange> {
        if (pageText.isBlank()) return emptyList()

        // A null or blank tag leaves the tokenizer without a locale.
        val locale = languageTag?.takeIf { it.isNotBlank() }?.let(::Language)
        val tokens = DefaultTextContentTokenizer(TextUnit.Sentence, locale).tokenize(pageText)
        val ranges = mutableListOf<SentenceRange>()
        for (token in tokens) {
            // Token ranges are inclusive, so last + 1 gives the exclusive end.
            addTrimmedRange(pageText, token.first, token.last + 1, ranges)
        }
        // When the tokenizer returns nothing, the whole trimmed text becomes one range.
        if (ranges.isEmpty()) {
            addTrimmedRange(pageText, 0, pageText.length, ranges)
        }
        // The order matters: quotes are moved first, ranges are merged next, and the CJK split
        // runs only on what remains a single range.
        return splitSentences(pageText, mergeRanges(pageText, adjustRangeEnds(pageText, ranges)))
    }

    /**
     * Reads a box from numeric left, top, right and bottom keys, without checking their order.
     */
    public fun parseBox(box: JSONObject?): RectF? {
        if (box == null) return null
        val left = box.optDouble("left", Double.NaN)
        val top = box.optDouble("top", Double.NaN)
        val right = box.optDouble("right", Double.NaN)
        val bottom = box.optDouble("bottom", Double.NaN)
        // A missing or non-numeric coordinate reads as NaN, so the whole box is rejected.
        if (listOf(left, top, right, bottom).any { it.isNaN() }) return null
        return RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }

    private fun addTrimmedRange(
        pageText: String,
        rawStart: Int,
        rawEnd: Int,
        ranges: MutableList<SentenceRange>,
    ) {
        // Clamping keeps substring from throwing on out-of-range token offsets and keeps end at or
        // after start.
        var start = rawStart.coerceIn(0, pageText.length)
        var end = rawEnd.coerceIn(start, pageText.length)
        // Whitespace is trimmed from both ends, and a range that is all whitespace is not added.
        while (start < end && pageText[start].isWhitespace()) start++
        while (end > start && pageText[end - 1].isWhitespace()) end--
        if (start >= end) return
        ranges +=
            SentenceRange(
                text = pageText.substring(start, end),
                startOffset = start,
                endOffset = end,
            )
    }

    /**
     * Steps back over closing quotes before checking for a terminator, so text ending in .")
     * counts as a finished sentence, but a trailing space does not.
     */
    private fun endsSentenceAt(
        pageText: String,
        endOffset: Int,
    ): Boolean {
        var index = endOffset.coerceIn(0, pageText.length) - 1
        while (index >= 0 && isClosingQuote(pageText[index])) {
            index--
        }
        return index >= 0 && isSentenceTerminator(pageText[index])
    }

    /** Whether the text before the offset, ignoring whitespace and closing quotes, ends with a sentence terminator. */
    private fun endsSentenceBeforeSpace(
        pageText: String,
        openingOffset: Int,
    ): Boolean {
        var index = openingOffset.coerceIn(0, pageText.length) - 1
        while (index >= 0 && pageText[index].isWhitespace()) index--
        while (index >= 0 && isClosingQuote(pageText[index])) index--
        return index >= 0 && isSentenceTerminator(pageText[index])
    }

    /**
     * Splits a single range holding at least two CJK sentence ends after each of them, keeping
     * closing quotes with the preceding part.
     */
    private fun splitSentences(
        pageText: String,
        ranges: List<SentenceRange>,
    ): List<SentenceRange> {
        // Applies only when everything came out as one range.
        if (ranges.size != 1) return ranges
        val range = ranges.single()
        val text = pageText.substring(range.startOffset, range.endOffset)
        // Needs at least two CJK sentence ends to split.
        if (text.count(::isCjkSentenceEnd) < 2) return ranges

        val split = mutableListOf<SentenceRange>()
        var start = range.startOffset
        for (offset in range.startOffset until range.endOffset) {
            if (isCjkSentenceEnd(pageText[offset])) {
                var end = offset + 1
                // Example: "好。）再见！" splits into "好。）" and "再见！".
                while (end < range.endOffset && isClosingQuote(pageText[end])) end++
                addTrimmedRange(pageText, start, end, split)
                start = end
            }
        }
        addTrimmedRange(pageText, start, range.endOffset, split)
        // When splitting yields one part or none, the original range is kept.
        return split.takeUnless { it.size <= 1 } ?: ranges
    }

    /** Moves opening quotes that end a range after a finished sentence to the start of the next range. */
    private fun adjustRangeEnds(pageText: String, ranges: List<SentenceRange>): List<SentenceRange> {
        if (ranges.isEmpty()) return ranges

        // Offsets are copied so that a range's end and the next range's start can be changed
        // together.
        val starts = ranges.map { it.startOffset }.toMutableList()
        val ends = ranges.map { it.endOffset }.toMutableList()
        for (index in ranges.indices) {
            val next = index + 1
            // The last range has no following range, so its end is never moved.
            if (next >= starts.size) continue
            val originalEnd = ends[index]
            var adjusted = originalEnd
            // For example, with "Done. \"" followed by "Next.\"", the quote is cut from the first
            // range when the text before it, after skipping spaces, ends with a terminator.
            while (adjusted > starts[index] && isOpeningQuote(pageText[adjusted - 1])) {
                if (!endsSentenceBeforeSpace(pageText, adjusted - 1)) break
                adjusted--
            }

            if (adjusted != originalEnd) {
                ends[index] = adjusted
                // The next start moves back only when that range began at or after the old end, so
                // overlapping ranges keep their starts.
                if (next < starts.size && starts[next] >= originalEnd) starts[next] = adjusted
            }
        }
        // Rebuilding through addTrimmedRange removes the whitespace left before the moved quote.
        return buildList {
            ranges.indices.forEach { index ->
                addTrimmedRange(pageText, starts[index], ends[index], this)
            }
        }
    }

    /**
     * A single line break counts as well as a blank line, provided the separator contains nothing
     * but whitespace.
     */
    private fun isBlankLine(separator: String): Boolean =
        separator.isNotEmpty() &&
            separator.all(Char::isWhitespace) &&
            separator.any { it == '\n' || it == '\r' }

    /**
     * Straight quotes appear in both this set and the opening set.
     */
    private fun isClosingQuote(char: Char): Boolean =
        char == '"' || char == '\'' || char == ')' || char == ']' || char == '}' ||
            char == '>' || char == '”' || char == '’' || char == '）' ||
            char == '】' || char == '》'

    private fun isCjkSentenceEnd(char: Char): Boolean =
        char == '。' || char == '！' || char == '？' || char == '；' || char == '…'

    private fun isOpeningQuote(char: Char): Boolean =
        char == '"' || char == '\'' || char == '(' || char == '[' || char == '{' ||
            char == '<' || char == '“' || char == '‘' || char == '（' ||
            char == '【' || char == '《'

    /**
     * Semicolons end sentences here, and every CJK sentence end is also a terminator.
     */
    private fun isSentenceTerminator(char: Char): Boolean =
        char == '.' || char == '!' || char == '?' || char == ';' ||
            char == '。' || char == '！' || char == '？' || char == '；' || char == '…'

    /** Joins ranges separated only by a line break when the first one does not end a sentence. */
    private fun mergeRanges(pageText: String, ranges: List<SentenceRange>): List<SentenceRange> {
        if (ranges.size <= 1) return ranges

        val adjusted = mutableListOf<SentenceRange>()
        var currentStart = ranges.first().startOffset
        var currentEnd = ranges.first().endOffset
        for (next in ranges.drop(1)) {
            // The coerceIn calls make overlapping ranges give an empty separator, which never
            // merges.
            val separator =
                pageText.substring(
                    currentEnd.coerceIn(0, pageText.length),
                    next.startOffset.coerceIn(currentEnd, pageText.length),
                )
            // For example, a line that wraps mid-sentence ("the red\ncar.") is joined into the
            // next range.
            if (isBlankLine(separator) && !endsSentenceAt(pageText, currentEnd)) {
                currentEnd = next.endOffset
                continue
            }
            addTrimmedRange(pageText, currentStart, currentEnd, adjusted)
            currentStart = next.startOffset
            currentEnd = next.endOffset
        }
        addTrimmedRange(pageText, currentStart, currentEnd, adjusted)
        return adjusted
    }

    /**
     * A missing key gives null, and so do negative or non-numeric values, because they fall back
     * to -1.
     */
    private fun optRegionId(json: JSONObject): Int? =
        if (json.has("regionId")) json.optInt("regionId", -1).takeIf { it >= 0 } else null

    /**
     * Matches are exact and case-sensitive against the enum names, and unknown or blank values
     * give null.
     */
    private fun readWritingMode(json: JSONObject): WritingMode? {
        val value = json.optString("writingMode")
        if (value.isBlank()) return null
        return WritingMode.entries.firstOrNull { it.name == value }
    }
}
