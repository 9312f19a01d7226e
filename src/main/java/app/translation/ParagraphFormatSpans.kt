package app.translation

import app.color.InlineStyleRange
import app.color.InlineStyleRangeMap
import androidx.core.math.MathUtils
import app.footnote.LinkRange
import app.footnote.LinkRangeTable
import java.util.TreeSet

/**
 * Builds a list of [FormatSpan]s for a source paragraph by collecting
 * inline-style and link-range entries that overlap the paragraph and
 * splitting at every range boundary.
 *
 * When multiple [InlineStyleRange]s overlap on the same segment,
 * non-null fields are taken from shorter (more specific) ranges so
 * that e.g. a `code` span inside a `b` span preserves both attributes.
 * Adjacent segments with equal formatting are merged.
 *
 * Returns an empty list when the paragraph has no overlapping formatting data.
 */
fun buildFormatSpans(
    chapterIndex: Int,
    paragraphStart: Int,
    paragraphLength: Int,
    inlineTable: InlineStyleRangeMap?,
    linkTable: LinkRangeTable?,
): List<FormatSpan> {
    // A zero or negative length yields no spans, so paragraphEnd is never computed for an empty
    // paragraph.
    if (paragraphLength <= 0) return emptyList()
    val paragraphEnd = paragraphStart + paragraphLength

    val styleRanges = inlineTable?.getRangesForChapter(chapterIndex).orEmpty()
        .filter { it.chapterPosStart < paragraphEnd && it.chapterPosEnd > paragraphStart }
    val linkRanges = linkTable?.rangesForChapter(chapterIndex).orEmpty()
        .filter { it.chapterPosStart < paragraphEnd && it.chapterPosEnd > paragraphStart }

    // Returning early here avoids producing a lone unformatted segment for paragraphs without
    // data.
    if (styleRanges.isEmpty() && linkRanges.isEmpty()) return emptyList()

    // Collect split boundaries.
    val boundaries = TreeSet<Int>().apply {
        add(0)
        add(paragraphLength)
        styleRanges.forEach {
            // Offsets are clamped to the paragraph so ranges that spill over either edge still
            // split only inside it, and the TreeSet drops duplicate boundaries.
            add(MathUtils.clamp(it.chapterPosStart - paragraphStart, 0, paragraphLength))
            add(MathUtils.clamp(it.chapterPosEnd - paragraphStart, 0, paragraphLength))
        }
        linkRanges.forEach {
            add(MathUtils.clamp(it.chapterPosStart - paragraphStart, 0, paragraphLength))
            add(MathUtils.clamp(it.chapterPosEnd - paragraphStart, 0, paragraphLength))
        }
    }.toList()

    val spans = mutableListOf<FormatSpan>()
    for (index in 0 until boundaries.lastIndex) {
        val start = boundaries[index]
        val end = boundaries[index + 1]
        // This guard skips any empty segment; boundaries come from a sorted set, so consecutive
        // values are normally distinct.
        if (start >= end) continue
        val sourceOffset = paragraphStart + start

        // Containment is tested only at the segment's first offset. Every range edge is a
        // boundary, so a range covering that offset covers the whole segment.
        val mergedStyle = styleRanges
            .filter { it.chapterPosStart <= sourceOffset && sourceOffset < it.chapterPosEnd }
            .takeIf { it.isNotEmpty() }
            ?.let { mergeInlineStyles(it) }
            ?.copy(chapterPosStart = start, chapterPosEnd = end)

        // When several links overlap a segment, the first one in table order wins; links are not
        // merged the way styles are.
        val link = linkRanges
            .firstOrNull { sourceOffset < it.chapterPosEnd && it.chapterPosStart <= sourceOffset }
            ?.copy(chapterPosStart = start, chapterPosEnd = end)
        if (mergedStyle == null && link == null) continue

        val previous = spans.lastOrNull()
        // Merging needs the previous span to end exactly at this start; a skipped gap (no style
        // and no link) blocks merging across it even when formatting matches on both sides.
        if (previous != null && previous.endExclusive == start && previous.inlineStyle.sameStyle(mergedStyle) && previous.link.sameLink(link)) {
            spans[spans.lastIndex] = previous.copy(
                endExclusive = end,
                inlineStyle = previous.inlineStyle?.copy(chapterPosEnd = end),
                link = previous.link?.copy(chapterPosEnd = end),
            )
        } else {
            spans += FormatSpan(
                start = start,
                endExclusive = end,
                inlineStyle = mergedStyle,
                link = link,
            )
        }
    }

    return spans
}

/**
 * Merges multiple [InlineStyleRange]s into a single style. Nullable attributes
 * take the value of the shortest range that sets them; `isCode` and
 * `isTranslationProtected` are set if any range sets them.
 *
 * If [ranges] has a single element it is returned as-is.
 */
private fun mergeInlineStyles(ranges: List<InlineStyleRange>): InlineStyleRange {
    // A single range is returned with its original positions; the caller overwrites them with the
    // segment bounds anyway.
    if (ranges.size == 1) return ranges[0]

    // Sort so we process outer→inner; later (shorter) ranges override values.
    val sorted = ranges.sortedByDescending { it.chapterPosEnd - it.chapterPosStart }

    return InlineStyleRange(
        chapterPosStart = sorted.first().chapterPosStart,
        chapterPosEnd = sorted.first().chapterPosEnd,
        bold = sorted.lastNonNullOrNull { it.bold },
        italic = sorted.lastNonNullOrNull { it.italic },
        underline = sorted.lastNonNullOrNull { it.underline },
        overline = sorted.lastNonNullOrNull { it.overline },
        lineThrough = sorted.lastNonNullOrNull { it.lineThrough },
        dottedUnderline = sorted.lastNonNullOrNull { it.dottedUnderline },
        colorInt = sorted.lastNonNullOrNull { it.colorInt },
        colorInherit = sorted.lastNonNullOrNull { it.colorInherit },
        backgroundColorInt = sorted.lastNonNullOrNull { it.backgroundColorInt },
        isCode = sorted.any { it.isCode },
        isTranslationProtected = sorted.any { it.isTranslationProtected },
        verticalAlign = sorted.lastNonNullOrNull { it.verticalAlign },
        letterSpacingPx = sorted.lastNonNullOrNull { it.letterSpacingPx },
        textShadow = sorted.lastNonNullOrNull { it.textShadow },
        fontVariant = sorted.lastNonNullOrNull { it.fontVariant },
        fontSizeRatio = sorted.lastNonNullOrNull { it.fontSizeRatio },
        borderRadiusPx = sorted.lastNonNullOrNull { it.borderRadiusPx },
        paddingHorizontalPx = sorted.lastNonNullOrNull { it.paddingHorizontalPx },
        paddingVerticalPx = sorted.lastNonNullOrNull { it.paddingVerticalPx },
        borderTopWidthPx = sorted.lastNonNullOrNull { it.borderTopWidthPx },
        borderRightWidthPx = sorted.lastNonNullOrNull { it.borderRightWidthPx },
        borderBottomWidthPx = sorted.lastNonNullOrNull { it.borderBottomWidthPx },
        borderLeftWidthPx = sorted.lastNonNullOrNull { it.borderLeftWidthPx },
        borderColorInt = sorted.lastNonNullOrNull { it.borderColorInt },
    )
}

/** Returns the last non-null value produced by [selector], or null if there is none. */
private inline fun <T, R : Any> List<T>.lastNonNullOrNull(selector: (T) -> R?): R? {
    var result: R? = null
    for (item in this) {
        val value = selector(item)
        if (value != null) result = value
    }
    return result
}

private fun InlineStyleRange?.sameStyle(other: InlineStyleRange?): Boolean {
    // Positions are zeroed so only the formatting attributes are compared; two nulls compare
    // equal.
    return this?.copy(chapterPosStart = 0, chapterPosEnd = 0) ==
        other?.copy(chapterPosStart = 0, chapterPosEnd = 0)
}

private fun LinkRange?.sameLink(other: LinkRange?): Boolean {
    return this?.copy(chapterPosStart = 0, chapterPosEnd = 0) == other?.copy(chapterPosStart = 0, chapterPosEnd = 0)
}
