package org.readium.adapter.pdfium.navigator

import android.graphics.RectF
import java.util.Comparator
import locator.LocatorExtras
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson.WritingMode

internal class PdfOcrDecorations {

    fun createOverlays(
        decoration: Decoration,
        group: String,
        page: PdfOcrPageEntity,
        pageBounds: RectF,
        elementBoxes: List<PdfOcrBoundingBoxJson.ElementBox>,
    ): List<PdfOcrDecorationOverlayView.Highlight> {
        // Token-level TTS boxes are skipped when the page text holds characters the check flags
        // but the page language is not in cjkLanguageCodes; the whole decoration then yields no
        // overlays.
        if (group == "tts_token" && isCjkTextNotCjkLanguage(page)) {
            return emptyList()
        }
        // Only highlight styles are drawn; any other style gives an empty list.
        val style = (decoration.style as? Decoration.Style.Highlight) ?: return emptyList()
        val pageText = page.text
        // Missing start offset falls back to 0. Missing end offset falls back to start plus the
        // highlight text length, so with no highlight text the range is empty (e.g. start 40, no
        // text, end 40).
        val startOffset = resolveStartOffset(group, decoration) ?: 0
        val endOffset = resolveEndOffset(group, decoration)
            ?: (startOffset + (decoration.locator.text.highlight?.length ?: 0))

        // Elements overlapping the range count, so a range covering exactly one element matches
        // that element.
        val hit = elementBoxes.filter {
            it.endOffset > startOffset && it.startOffset < endOffset
        }

        // The text orientation is taken from the first element matching this range, since a
        // page can mix horizontal and vertical text. Without a match, horizontal is assumed.
        val dominantWritingMode = hit.firstOrNull()?.writingMode
            ?: WritingMode.HORIZONTAL_LTR
        var boxes = PdfOcrBoundingBoxJson.boxesForElements(elementBoxes, startOffset, endOffset)

        // TTS highlights get two extra steps:
        // 1. Boxes lying on the same line are merged.
        // 2. Each box is expanded by 15 % of its size on both sides along the line-progression
        //    axis, clamped at the midpoint to the neighbouring box.
        if (isTtsGroup(group)) {
            // Merging must run before expansion, because expansion clamps against the neighbouring
            // boxes and would otherwise clamp against fragments of the same line.
            boxes = mergeLineBoxes(boxes, dominantWritingMode)
            boxes = expandBoxes(boxes, dominantWritingMode)
        }

        return boxes.map { hOcrRect ->
            PdfOcrDecorationOverlayView.Highlight(
                rect = pageSpaceRect(hOcrRect, pageBounds),
                tint = style.tint,
                isActive = style.isActive,
                alphaOverride = if (isTtsGroup(group)) 77 else null,
                isReflowablePosition = !isTtsGroup(group),
                pageIndex = page.pageIndex,
                hOcrPixelRect = RectF(hOcrRect),
            )
        }
    }

    fun resolveTintColor(decoration: Decoration): Int? {
        return LocatorExtras.tintColor(decoration.locator)
    }

    private fun resolveStartOffset(
        group: String,
        decoration: Decoration,
    ): Int? {
        return LocatorExtras.startOffset(decoration.locator)
    }

    private fun resolveEndOffset(
        group: String,
        decoration: Decoration,
    ): Int? {
        return LocatorExtras.endOffset(decoration.locator)
    }

    private fun isTtsGroup(group: String): Boolean =
        group == "tts_token" || group == "tts_utterance"

    /**
     * OCR engines may split a single logical line into several boxes. This merges boxes that
     * lie on the same line: two boxes share a line when they overlap by at least 50 % of the
     * smaller box's size across the line (Y for horizontal text, X for vertical text).
     *
     * Algorithm:
     *   1. Sort so boxes from the same line are adjacent: horizontal text by center Y, then
     *      left; vertical text by center X descending, then top.
     *   2. Greedy sweep: extend the current box while the next box overlaps it by ≥50 %
     *      across the line; otherwise flush it and start a new one.
     *   3. Sort the merged boxes top-to-bottom then left (horizontal) or right-to-left
     *      (vertical).
     */
    private fun mergeLineBoxes(
        boxes: List<RectF>,
        writingMode: WritingMode,
    ): List<RectF> {
        // Zero or one box needs no merging; the list is returned as is, so sorted.first() below
        // never sees an empty list.
        if (boxes.size <= 1) return boxes

        val vertical = writingMode == WritingMode.VERTICAL_RTL

        // Sort so that boxes belonging to the same logical line are adjacent.
        val sorted = if (vertical) {
            boxes.sortedWith(ChainedTopComparator(CenterXDescComparator()))
        } else {
            boxes.sortedWith(ChainedLeftComparator(CenterYComparator()))
        }

        val result = mutableListOf<RectF>()
        // Copied because union mutates in place and the input boxes must stay untouched.
        var current = RectF(sorted.first())

        for (next in sorted.drop(1)) {
            if (overlapsSignificantly(current, next, vertical)) {
                current.union(next)
            } else {
                result.add(current)
                current = RectF(next)
            }
        }
        result.add(current)
        return if (vertical) {
            result.sortedWith(CenterXDescSortComparator())
        } else {
            result.sortedWith(ChainedLeftSortComparator(TopComparator()))
        }
    }

    /** Returns `true` when [a] and [b] overlap by at least 50 % of the smaller box's
     *  size along the cross-axis (Y for horizontal text, X for vertical text). */
    private fun overlapsSignificantly(a: RectF, b: RectF, vertical: Boolean): Boolean {
        val crossStart = if (vertical) maxOf(a.left, b.left) else maxOf(a.top, b.top)
        val crossEnd = if (vertical) minOf(a.right, b.right) else minOf(a.bottom, b.bottom)
        val overlap = crossEnd - crossStart
        // Touching or disjoint boxes never merge, which also avoids dividing by a zero-size
        // overlap.
        if (overlap <= 0) return false
        val crossSize = if (vertical) {
            minOf(a.width(), b.width())
        } else {
            // Only the horizontal branch guards against a zero height; a zero-width vertical box
            // with positive overlap cannot occur since overlap is bounded by the smaller width.
            minOf(a.height(), b.height()).coerceAtLeast(0.0001f)
        }
        // Example: heights 10 and 20 with a 6 overlap give 6 / 10 = 0.6, so the boxes merge.
        return overlap / crossSize >= 0.5f
    }

    /**
     * Expands each box by 15 % of its size on both sides along the line-progression axis,
     * clamping each side at the midpoint to the neighbouring box.
     *
     * For horizontal text, boxes are sorted top-to-bottom and grow upwards and downwards.
     * For vertical text (right-to-left), boxes are sorted right-to-left and grow to the
     * left and right.
     */
    private fun expandBoxes(
        boxes: List<RectF>,
        writingMode: WritingMode,
    ): List<RectF> {
        // An empty list is returned unchanged; one box grows freely on both sides since it has no
        // neighbours.
        if (boxes.isEmpty()) return boxes

        val vertical = writingMode == WritingMode.VERTICAL_RTL

        val sorted = if (vertical) {
            // Despite the name, this comparator orders by centre X descending, right to left.
            boxes.sortedWith(CenterXAscComparator())
        } else {
            boxes.sortedWith(ChainedLeftAscComparator(TopSortComparator()))
        }

        return sorted.mapIndexed { i, box ->
            val primarySize = if (vertical) box.width() else box.height()
            // Example: a 20-tall line grows 3 up and 3 down unless a neighbour's midpoint is
            // nearer.
            val expansion = primarySize * 0.15f
            val prev = sorted.getOrNull(i - 1)
            val next = sorted.getOrNull(i + 1)

            if (vertical) {
                // In right-to-left order the previous box lies to the right, so it caps the right
                // edge and the next box caps the left edge.
                val prevMid = prev?.let { (it.left + box.right) / 2f }
                val nextMid = next?.let { (box.left + it.right) / 2f }
                RectF(
                    if (nextMid != null) maxOf(box.left - expansion, nextMid) else box.left - expansion,
                    box.top,
                    if (prevMid != null) minOf(box.right + expansion, prevMid) else box.right + expansion,
                    box.bottom,
                )
            } else {
                val prevMid = prev?.let { (it.bottom + box.top) / 2f }
                val nextMid = next?.let { (box.bottom + it.top) / 2f }
                RectF(
                    box.left,
                    if (prevMid != null) maxOf(box.top - expansion, prevMid) else box.top - expansion,
                    box.right,
                    if (nextMid != null) minOf(box.bottom + expansion, nextMid) else box.bottom + expansion,
                )
            }
        }
    }

    private fun pageSpaceRect(hOcrPixelRect: RectF, pageBounds: RectF): RectF {
        // OCR rects are fractions of the page (0 to 1); e.g. left 0.25 on a page spanning 100 to
        // 500 maps to 200.
        return RectF(
            pageBounds.left + hOcrPixelRect.left * pageBounds.width(),
            pageBounds.top + hOcrPixelRect.top * pageBounds.height(),
            pageBounds.left + hOcrPixelRect.right * pageBounds.width(),
            pageBounds.top + hOcrPixelRect.bottom * pageBounds.height(),
        )
    }


    private fun isCjkTextNotCjkLanguage(page: PdfOcrPageEntity): Boolean {
        // Only the primary subtag is compared, so "zh-Hant" and "ja_JP" reduce to "zh" and "ja".
        val lang = page.language?.substringBefore('-')?.substringBefore('_')?.lowercase()
        // A page whose language is in the set is never excluded, whatever its characters.
        if (lang in cjkLanguageCodes) return false

        return page.text.orEmpty().any {
            Character.UnicodeScript.of(it.code) in setOf(
                Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL,
            )
        }
    }

    // Vertical merge order: centerX desc, then top asc
    private class CenterXDescComparator : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            compareValues(o2.centerX(), o1.centerX())
    }

    private class ChainedTopComparator(
        private val comparator: Comparator<RectF>,
    ) : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            comparator.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.top, o2.top)
    }

    private class ChainedLeftComparator(
        private val comparator: Comparator<RectF>,
    ) : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            comparator.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.left, o2.left)
    }

    // centerX desc
    private class CenterXDescSortComparator : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            compareValues(o2.centerX(), o1.centerX())
    }

    // top asc
    private class TopComparator : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            compareValues(o1.top, o2.top)
    }

    private class ChainedLeftSortComparator(
        private val comparator: Comparator<RectF>,
    ) : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            comparator.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.left, o2.left)
    }

    // Horizontal merge order: centerY asc, then left asc
    private class CenterYComparator : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            compareValues(o1.centerY(), o2.centerY())
    }

    // Vertical expand order: centerX desc (right-to-left)
    private class CenterXAscComparator : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            compareValues(o2.centerX(), o1.centerX())
    }

    // Horizontal expand: top asc (top-to-bottom), then left asc
    private class TopSortComparator : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            compareValues(o1.top, o2.top)
    }

    private class ChainedLeftAscComparator(
        private val comparator: Comparator<RectF>,
    ) : Comparator<RectF> {
        override fun compare(o1: RectF, o2: RectF): Int =
            comparator.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.left, o2.left)
    }

    private companion object {
        private val cjkLanguageCodes = setOf(
            "zh",
            "cmn",
            "yue",
            "ja",
            "ko",
        )
    }
}
