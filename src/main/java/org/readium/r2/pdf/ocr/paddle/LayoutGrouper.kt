/*
 * Puts OCR text lines into reading order and tags each line with a writing mode and a region id.
 * groupLines turns each line into a Candidate, which holds the axis-aligned box of the line's four
 * corners. It classifies each box by its aspect ratio, then picks the mode whose boxes cover the
 * most total area. A horizontal page is sorted top to bottom, then left to right, as one region. A
 * vertical page groups overlapping vertical boxes into columns read right to left. Horizontal
 * lines above or below all vertical text go before or after the columns, and the rest merge into
 * the nearest column by center Y.
 */
package org.readium.r2.pdf.ocr.paddle

import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrWritingMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object LayoutGrouper {
    /**
     * On horizontal pages every line gets regionId 0. On vertical pages the columns are numbered
     * from 0, rightmost first.
     */
    data class LayoutLine(
        val line: PaddleOcrLine,
        val writingMode: PdfOcrWritingMode,
        val regionId: Int
    )

    private data class Candidate(
        val line: PaddleOcrLine,
        val writingMode: PdfOcrWritingMode = PdfOcrWritingMode.HORIZONTAL_LTR
    ) {
        /**
         * Taking the min and max of all four corners turns a tilted quadrilateral into an upright
         * bounding box.
         */
        val minX = minOf(line.x0, line.x1, line.x2, line.x3).toFloat()
        val maxX = maxOf(line.x0, line.x1, line.x2, line.x3).toFloat()
        val minY = minOf(line.y0, line.y1, line.y2, line.y3).toFloat()
        val maxY = maxOf(line.y0, line.y1, line.y2, line.y3).toFloat()
        val width = maxX - minX
        val height = maxY - minY
        val area = width * height
        val centerX = (minX + maxX) / 2F
        val centerY = (minY + maxY) / 2F
    }

    fun groupLines(lines: List<PaddleOcrLine>): List<LayoutLine> {
        if (lines.isEmpty()) return emptyList()

        val candidates = lines.map { line ->
            val candidate = Candidate(line)
            // The box is measured once, then copied with the mode that its own aspect ratio gives.
            candidate.copy(writingMode = candidate.writingModeOf())
        }
        // The writing mode covering the largest total area decides the page layout.
        val dominantWritingMode = candidates
            .groupBy { it.writingMode }
            .maxBy { entry -> entry.value.sumOf { it.area.toDouble() } }
            .key

        return if (dominantWritingMode == PdfOcrWritingMode.VERTICAL_RTL) {
            candidates.toLayoutLines()
        } else {
            candidates.toHorizontalLayoutLines()
        }
    }

    // Boxes at least 1.5 times taller than wide are treated as vertical text.
    private fun Candidate.writingModeOf(): PdfOcrWritingMode {
        // A 20 wide, 60 tall box gives 3.0 and is vertical, while a 40 by 50 box gives 1.25 and is
        // horizontal. A width below 1 counts as 1, so a zero width does not divide by zero.
        return if (height / width.coerceAtLeast(1F) >= 1.5F) {
            PdfOcrWritingMode.VERTICAL_RTL
        } else {
            PdfOcrWritingMode.HORIZONTAL_LTR
        }
    }

    private fun List<Candidate>.toHorizontalLayoutLines(): List<LayoutLine> {
        return sortedWith(compareBy<Candidate> { it.centerY }.thenBy { it.centerX })
            .map { candidate ->
                LayoutLine(
                    line = candidate.line,
                    writingMode = candidate.writingMode,
                    regionId = 0
                )
            }
    }

    private fun List<Candidate>.toLayoutLines(): List<LayoutLine> {
        val verticalCandidates = filter { it.writingMode == PdfOcrWritingMode.VERTICAL_RTL }
        val horizontalCandidates = filter { it.writingMode == PdfOcrWritingMode.HORIZONTAL_LTR }
        // Vertical columns are read right to left.
        val verticalRegions = verticalCandidates.groupOverlapping()
            .sortedByDescending { group -> group.averageOf { it.centerX } }
        // With no horizontal lines, each column is read top to bottom and its index becomes the
        // region id.
        if (horizontalCandidates.isEmpty()) {
            return verticalRegions.flatMapIndexed { regionId, region ->
                region
                    .sortedBy { it.centerY }
                    .map {
                        LayoutLine(
                            line = it.line,
                            writingMode = it.writingMode,
                            regionId = regionId
                        )
                    }
            }
        }

        // The top and bottom edges of all vertical text split the horizontal lines into above,
        // within and below bands.
        val verticalTop = verticalCandidates.minOfOrNull { it.minY } ?: 0F
        val verticalBottom = verticalCandidates.maxOfOrNull { it.maxY } ?: 1F
        val verticalRegionLines = MutableList(verticalRegions.size) { mutableListOf<LayoutLine>() }
        val topHorizontalLines = mutableListOf<LayoutLine>()
        val bottomHorizontalLines = mutableListOf<LayoutLine>()
        // Each horizontal line gets its own id, counting on from the column ids, even when it
        // joins a column. With 3 columns the lines get 3, 4, 5 and so on.
        var horizontalRegionId = verticalRegions.size

        // Horizontal lines above or below the vertical text stay apart; the others join the nearest column.
        horizontalCandidates
            .sortedWith(compareBy<Candidate> { it.centerY }.thenBy { it.centerX })
            .forEach { candidate ->
                val layoutLine = LayoutLine(
                    line = candidate.line,
                    writingMode = candidate.writingMode,
                    regionId = horizontalRegionId
                )
                when {
                    candidate.centerY < verticalTop ->
                        topHorizontalLines.add(layoutLine)

                    candidate.centerY > verticalBottom ->
                        bottomHorizontalLines.add(layoutLine)

                    else -> {
                        // Distance is measured from the line's center X to each column's average
                        // center X. On a tie the lower index, nearer the right, wins.
                        val nearestRegionIndex = verticalRegions.indices.minByOrNull { index ->
                            abs(verticalRegions[index].averageOf { it.centerX } - candidate.centerX)
                        } ?: 0
                        verticalRegionLines[nearestRegionIndex].add(layoutLine)
                    }
                }
                horizontalRegionId += 1
            }

        val verticalLines = verticalRegions.flatMapIndexed { regionId, region ->
            val items = region.map {
                LayoutLine(
                    line = it.line,
                    writingMode = it.writingMode,
                    regionId = regionId
                ) to it.centerY
            } + verticalRegionLines[regionId]
                .map { it to it.line.lineCenterY() }
            // Joined horizontal lines are placed among the column's own lines by center Y, so a
            // caption inside a column keeps its vertical position.
            items.sortedBy { it.second }.map { it.first }
        }
        return topHorizontalLines + verticalLines + bottomHorizontalLines
    }

    // Groups candidates whose horizontal extents overlap into columns.
    private fun List<Candidate>.groupOverlapping(): List<MutableList<Candidate>> {
        if (isEmpty()) return emptyList()

        val groups = mutableListOf<MutableList<Candidate>>()
        // Candidates are visited right to left. Each one joins the first group holding any
        // overlapping member, or else starts a new group. Groups are never merged later, so a box
        // that bridges two groups joins only the first.
        sortedByDescending { it.centerX }.forEach { candidate ->
            val group = groups.firstOrNull { group -> group.overlapsGroup(candidate) }
            if (group != null) {
                group.add(candidate)
            } else {
                groups += mutableListOf(candidate)
            }
        }
        return groups
    }

    private fun List<Candidate>.overlapsGroup(candidate: Candidate): Boolean {
        return any { other ->
            val intersection = min(other.maxX, candidate.maxX) - max(other.minX, candidate.minX)
            // Overlap is measured against the narrower box. Spans 0..20 and 10..40 intersect by
            // 10, and 10 divided by 20 gives 0.5, so the two share a column.
            val overlapRatio = intersection / min(other.width, candidate.width).coerceAtLeast(1F)
            intersection > 0F && overlapRatio >= 0.5F
        }
    }

    /**
     * Computes the same center Y as Candidate.centerY, but for lines already wrapped in a
     * LayoutLine.
     */
    private fun PaddleOcrLine.lineCenterY(): Float {
        return (minOf(y0, y1, y2, y3) + maxOf(y0, y1, y2, y3)) / 2F
    }

    private fun List<Candidate>.averageOf(value: (Candidate) -> Float): Float {
        // The size is raised to at least 1, so an empty list averages to 0.
        return sumOf { value(it).toDouble() }.toFloat() / size.coerceAtLeast(1)
    }
}
