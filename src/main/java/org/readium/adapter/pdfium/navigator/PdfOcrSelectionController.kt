/*
 * Turns a tap point on a rendered PDF page into a sentence selection from that page's stored OCR
 * text and boxes. hitSentence first picks the nearest page through hitPage. It then loads and
 * parses that page's element boxes and picks the nearest element. Next it finds the sentence
 * around that element inside the element's text region, maps the sentence boxes from page
 * fractions to view coordinates, and merges and pads them into one rectangle per line. Each
 * failing step returns null, and the controller holds no mutable state between calls.
 */
package org.readium.adapter.pdfium.navigator

import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import androidx.annotation.ColorInt
import kotlin.math.max
import kotlin.math.min
import logging.AppLog
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrLocators
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.EnhancedSelectionData
import selection.SelectionData

/**
 * Pure selection logic (page hit + sentence expansion) for OCR'd PDF pages.
 * Does not use Android lifecycle/Compose/Activity APIs.
 */
internal class PdfOcrSelectionController(
    private val href: Url,
    private val pageLoader: suspend (filePath: String, pageIndex: Int) -> PdfOcrPageEntity?,
) {
    /**
     * Uses hitThresholdPx twice: to choose the page and again to choose the OCR element on it. A
     * null result means no selectable text lies near the point.
     */
    suspend fun hitSentence(
        filePath: String,
        point: PointF,
        pageCount: Int,
        renderView: View,
        @ColorInt selectionBackgroundColor: Int,
        hitThresholdPx: Float,
        pageBoundsProvider: (pageIndex: Int) -> RectF?,
    ): PdfOcrSentenceSelection? {
        val pageHit = hitPage(
            point = point,
            pageCount = pageCount,
            hitThresholdPx = hitThresholdPx,
            pageBoundsProvider = pageBoundsProvider,
        ) ?: return null

        // A null page from the loader means the page has no OCR record, so nothing can be
        // selected.
        val page = pageLoader(filePath, pageHit.pageIndex) ?: return null
        val text = page.text ?: ""
        val boundingBoxesJson = page.boundingBoxesJson
        if (text.isBlank() || boundingBoxesJson.isNullOrBlank()) {
            return null
        }

        // A parse failure is logged and treated as a miss instead of being thrown to the caller.
        val boxes = runCatching {
            PdfOcrBoundingBoxJson.parseElementBoxes(boundingBoxesJson, text)
        }.getOrElse { error ->
            AppLog.error(error, "PdfOcrSelectionController: parse OCR boxes failed pageIndex=${page.pageIndex}")
            return null
        }

        // Box coordinates are fractions of the page, so each box is scaled into view space before
        // its distance to the point is measured. Sorting puts the nearest element first, and an
        // element containing the point has distance 0.
        val elementCandidates = boxes.map { box ->
            box to toPageCoordinates(box.box, pageHit.bounds)
        }.map { (box, rect) ->
            ElementHit(
                element = box,
                rect = rect,
                distance = distanceToRect(rect, point),
            )
        }.sortedBy { it.distance }
        // A page can match just by containing the point, so a tap in an empty margin still fails
        // here when no element lies within the threshold.
        val hitElement = elementCandidates.firstOrNull { it.distance <= hitThresholdPx } ?: return null

        // Sentence splitting runs only on the text spanned by elements sharing the hit element's
        // regionId, so a sentence cannot run into another text block.
        val regionElements = boxes.filter { it.regionId == hitElement.element.regionId }
        val regionStartOffset = regionElements.minOfOrNull { it.startOffset } ?: return null
        val regionEndOffset = regionElements.maxOfOrNull { it.endOffset } ?: return null
        // charOffset and the returned offsets are relative to the region substring and are shifted
        // back afterwards. For example, with the region starting at 120 and the element at 135,
        // charOffset is 15, and a sentence at 10..40 becomes 130..160.
        val regionAwareSentence = PdfOcrBoundingBoxJson.sentenceAt(
            pageText = text.substring(regionStartOffset, regionEndOffset),
            languageTag = page.language,
            charOffset = hitElement.element.startOffset - regionStartOffset,
        )?.let { sentence ->
            if (endsSentence(sentence.text)) {
                sentence.copy(
                    startOffset = sentence.startOffset + regionStartOffset,
                    endOffset = sentence.endOffset + regionStartOffset,
                )
            } else {
                // The check counts a terminator anywhere in the text. When none is found, the
                // selection falls back to the whole region for VERTICAL_RTL text and to the hit
                // element's line otherwise.
                val fallbackStart =
                    if (hitElement.element.writingMode == PdfOcrBoundingBoxJson.WritingMode.VERTICAL_RTL) {
                        regionStartOffset
                    } else {
                        hitElement.element.lineStartOffset
                    }
                val fallbackEnd =
                    if (hitElement.element.writingMode == PdfOcrBoundingBoxJson.WritingMode.VERTICAL_RTL) {
                        regionEndOffset
                    } else {
                        hitElement.element.lineEndOffset
                    }
                PdfOcrBoundingBoxJson.SentenceRange(
                    text = text.substring(fallbackStart, fallbackEnd),
                    startOffset = fallbackStart,
                    endOffset = fallbackEnd,
                )
            }
        }
            ?: return null

        val sentenceRects = PdfOcrBoundingBoxJson
            .boxesForRange(boundingBoxesJson, text, regionAwareSentence.startOffset, regionAwareSentence.endOffset)
            .map { toPageCoordinates(it, pageHit.bounds) }

        // Lines are merged before padding, so the padding is clamped against neighbouring merged
        // lines, not against individual element boxes.
        val mergedRects = expandBounds(
            rects = mergeLines(
                lines = sentenceRects,
                writingMode = hitElement.element.writingMode,
            ),
            writingMode = hitElement.element.writingMode,
        )
        if (mergedRects.isEmpty()) {
            return null
        }
        // Up to 50 characters of context are taken on each side of the sentence, and each side is
        // null when blank.
        val before = textBefore(text, regionAwareSentence.startOffset)
        val after = textAfter(text, regionAwareSentence.endOffset)
        // Progression is the start offset over the page text length, for example 250 / 1000 =
        // 0.25. The length is coerced to at least 1 so the division cannot be by zero.
        val locator = PdfOcrLocators.createLocator(
            href,
            page.pageIndex,
            page.pageWidth,
            page.pageHeight,
            regionAwareSentence.startOffset,
            regionAwareSentence.endOffset,
            regionAwareSentence.startOffset.toDouble() / text.length.coerceAtLeast(1),
            null,
            before,
            regionAwareSentence.text,
            after,
        )

        // The first and last rectangles follow the order from expandBounds: top to bottom for
        // horizontal text, right to left for vertical text. The CFI fields are empty, the
        // navigator selection gets the union of all line rectangles, and one highlight is drawn
        // per line.
        return PdfOcrSentenceSelection(
            data = EnhancedSelectionData(
                original = SelectionData(
                    firstLineRect = mergedRects.first(),
                    lastLineRect = mergedRects.last(),
                    absoluteCoordinates = true,
                    textWithBeforeAfter = Locator.Text(
                        before = before,
                        highlight = regionAwareSentence.text,
                        after = after,
                    ),
                    partialCfi = "",
                    selectStartNearestSentenceLocator = locator,
                ),
                completeCfi = "",
                parsedCfi = CFIUtil.empty(),
                locator = locator,
            ),
            navigatorSelection = org.readium.r2.navigator.Selection(
                locator,
                mergedRects.let(::unionOf),
            ),
            renderView = renderView,
            highlights = mergedRects.map { rect ->
                PdfOcrDecorationOverlayView.Highlight(
                    rect = rect,
                    tint = selectionBackgroundColor,
                    isActive = true,
                    applyVerticalPadding = true,
                    preserveTintAlpha = false,
                )
            },
        )
    }

    /**
     * distance is 0 when the point lies inside bounds.
     */
    data class PageHit(val pageIndex: Int, val bounds: RectF, val distance: Float)
    private data class ElementHit(
        val element: PdfOcrBoundingBoxJson.ElementBox,
        val rect: RectF,
        val distance: Float,
    )

    private companion object

    /**
     * Asks for bounds for every page index and skips pages that return null. It then takes the
     * nearest page that is within the threshold or contains the point.
     */
    private fun hitPage(
        point: PointF,
        pageCount: Int,
        hitThresholdPx: Float,
        pageBoundsProvider: (pageIndex: Int) -> RectF?,
    ): PageHit? {
        val candidates =
            (0 until pageCount).mapNotNull { pageIndex ->
                val bounds = pageBoundsProvider(pageIndex) ?: return@mapNotNull null
                PageHit(
                    pageIndex = pageIndex,
                    bounds = bounds,
                    distance = distanceToRect(bounds, point),
                )
            }.sortedBy { it.distance }

        return candidates.firstOrNull { candidate ->
            candidate.distance <= hitThresholdPx || candidate.bounds.contains(point.x, point.y)
        }
    }

    /**
     * Returns the larger of the horizontal and vertical gaps. For example, rect 0..100 by 0..50
     * and point (110, 70) give dx 10 and dy 20, so the result is 20.
     */
    private fun distanceToRect(rect: RectF, point: PointF): Float {
        if (rect.contains(point.x, point.y)) {
            return 0f
        }
        val dx =
            when {
                point.x < rect.left -> rect.left - point.x
                point.x > rect.right -> point.x - rect.right
                else -> 0f
            }
        val dy =
            when {
                point.y < rect.top -> rect.top - point.y
                point.y > rect.bottom -> point.y - rect.bottom
                else -> 0f
            }
        return maxOf(dx, dy)
    }

    /**
     * The input rect holds fractions of the page. With page left 100 and width 400, a fractional
     * left of 0.25 maps to 100 + 100 = 200.
     */
    private fun toPageCoordinates(rect: RectF, pageBounds: RectF): RectF =
        RectF(
            pageBounds.left + (rect.left * pageBounds.width()),
            pageBounds.top + (rect.top * pageBounds.height()),
            pageBounds.left + (rect.right * pageBounds.width()),
            pageBounds.top + (rect.bottom * pageBounds.height()),
        )

    /**
     * Requires a non-empty list because first() throws on empty input; hitSentence calls it only
     * after checking that mergedRects is not empty.
     */
    private fun unionOf(rects: List<RectF>): RectF =
        RectF(rects.first()).also { union ->
            rects.drop(1).forEach(union::union)
        }

    /**
     * Groups word or element boxes into line boxes: boxes are sorted in reading order and
     * neighbours overlapping enough across the line are unioned.
     */
    private fun mergeLines(
        lines: List<RectF>,
        writingMode: PdfOcrBoundingBoxJson.WritingMode,
    ): List<RectF> {
        if (lines.size <= 1) {
            return lines
        }

        // Vertical columns are read right to left, then top to bottom; horizontal lines are read
        // top to bottom, then left to right.
        val isVertical = writingMode == PdfOcrBoundingBoxJson.WritingMode.VERTICAL_RTL
        val sorted =
            if (isVertical) {
                lines.sortedWith(
                    compareByDescending<RectF> { it.centerX() }
                        .thenBy { it.top },
                )
            } else {
                lines.sortedWith(
                    compareBy<RectF> { it.centerY() }
                        .thenBy { it.left },
                )
            }

        val mergedLines = mutableListOf<RectF>()
        // Copying keeps union from mutating the caller's rectangles.
        var current = RectF(sorted.first())

        // Each box is compared with the growing current line, so a box that matches the merged
        // extent joins it even when it would not match the line's first box.
        sorted.drop(1).forEach { next ->
            if (overlapsAlongAxis(current, next, isVertical)) {
                current.union(next)
            } else {
                mergedLines += current
                current = RectF(next)
            }
        }
        mergedLines += current

        // Re-sorting is needed because union can shift a line's center and reorder it against
        // later lines.
        return if (isVertical) {
            mergedLines.sortedByDescending { it.centerX() }
        } else {
            mergedLines.sortedWith(
                compareBy<RectF> { it.top }.thenBy { it.left },
            )
        }
    }

    /**
     * Pads each line by 15% of its thickness on both cross-axis sides, clamped at the midpoint to
     * the neighbouring line so highlights do not overlap. For example, a line at 100..120 gets pad
     * 3 (97..123); with the next line starting at 122, its bottom is clamped to 121.
     */
    private fun expandBounds(
        rects: List<RectF>,
        writingMode: PdfOcrBoundingBoxJson.WritingMode,
    ): List<RectF> {
        if (rects.isEmpty()) {
            return rects
        }

        val isVertical = writingMode == PdfOcrBoundingBoxJson.WritingMode.VERTICAL_RTL
        val sorted =
            if (isVertical) {
                rects.sortedByDescending { it.centerX() }
            } else {
                rects.sortedWith(compareBy<RectF> { it.top }.thenBy { it.left })
            }

        return sorted.mapIndexed { index, rect ->
            val pad = if (isVertical) rect.width() * 0.15f else rect.height() * 0.15f
            if (isVertical) {
                // For vertical text the previous column lies to the right, so it caps the right
                // edge, and the next column caps the left edge.
                val previousCenter = sorted.getOrNull(index - 1)?.let { previous -> (previous.left + rect.right) / 2f }
                val nextCenter = sorted.getOrNull(index + 1)?.let { next -> (rect.left + next.right) / 2f }
                RectF(
                    (rect.left - pad).let { expandedLeft -> nextCenter?.let { expandedLeft.coerceAtLeast(it) } ?: expandedLeft },
                    rect.top,
                    (rect.right + pad).let { expandedRight -> previousCenter?.let { expandedRight.coerceAtMost(it) } ?: expandedRight },
                    rect.bottom,
                )
            } else {
                // previousCenter limits how far the top can grow, and nextCenter limits the
                // bottom.
                val previousCenter = sorted.getOrNull(index - 1)?.let { previous -> (previous.bottom + rect.top) / 2f }
                val nextCenter = sorted.getOrNull(index + 1)?.let { next -> (rect.bottom + next.top) / 2f }
                RectF(
                    rect.left,
                    (rect.top - pad).let { expandedTop -> previousCenter?.let { expandedTop.coerceAtLeast(it) } ?: expandedTop },
                    rect.right,
                    (rect.bottom + pad).let { expandedBottom -> nextCenter?.let { expandedBottom.coerceAtMost(it) } ?: expandedBottom },
                )
            }
        }
    }

    /**
     * Two boxes count as one line when their overlap across the line is at least half the thinner
     * box. For example, heights 20 and 16 with overlap 10 give 0.625, so they merge.
     */
    private fun overlapsAlongAxis(
        rect: RectF,
        other: RectF,
        isVertical: Boolean,
    ): Boolean {
        val overlap =
            if (isVertical) {
                min(rect.right, other.right) - max(rect.left, other.left)
            } else {
                min(rect.bottom, other.bottom) - max(rect.top, other.top)
            }
        val minSize =
            if (isVertical) {
                min(rect.width(), other.width())
            } else {
                // The floor prevents a zero divisor for zero-height boxes.
                min(rect.height(), other.height()).coerceAtLeast(0.0001f)
            }
        // The overlap > 0f test runs first and short-circuits the division, so the division never
        // happens when there is no overlap.
        return overlap > 0f && overlap / minSize >= 0.5f
    }

    private fun endsSentence(text: String): Boolean =
        text.any { it in ".!?;。！？；…" }

    /**
     * Offsets outside the text are clamped first, so substring cannot throw.
     */
    private fun textBefore(text: String, offset: Int): String? =
        text
            .substring(0, offset.coerceIn(0, text.length))
            .takeLast(50)
            .takeIf { it.isNotBlank() }

    private fun textAfter(text: String, offset: Int): String? =
        text
            .substring(offset.coerceIn(0, text.length), text.length)
            .take(50)
            .takeIf { it.isNotBlank() }
}
