package org.readium.r2.streamer.parser.pdf.ocr

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson

/**
 * Keeps running headers and footers of an OCR'd PDF out of read-aloud. A page's profile holds its
 * first and last OCR line; the filter, built from the profiles of all pages, skips such an edge
 * line when the same text (digits ignored, so "Page 12" matches "Page 13") is an edge line of at
 * least [MIN_REPEATED_PAGES] pages and [MIN_REPEATED_SHARE] of them, and always skips an edge line
 * that is only a page number.
 */
class PdfOcrTtsTextFilter private constructor(
    private val repeatedKeys: Set<String>,
) {
    /** An edge line: its comparison [key] and its offsets (end exclusive) in the page text. */
    data class EdgeLine(val key: String, val startOffset: Int, val endOffset: Int)

    data class PageProfile(val pageIndex: Int, val edgeLines: List<EdgeLine>)

    /** The page-text ranges (end exclusive) read-aloud leaves out. */
    data class PageSummary(val pageIndex: Int, val skippedRanges: List<IntRange>)

    fun buildProfile(page: PdfOcrPageEntity): PageProfile {
        val text = page.text.orEmpty()
        val json = page.boundingBoxesJson
        val lines =
            if (text.isBlank() || json.isNullOrBlank()) {
                emptyList()
            } else {
                runCatching { PdfOcrBoundingBoxJson.parseElementBoxes(json, text) }
                    .getOrDefault(emptyList())
                    .map { it.lineStartOffset to it.lineEndOffset }
                    .filter { (start, end) -> start in 0..end && end <= text.length }
                    .distinct()
            }
        val edges = listOfNotNull(lines.firstOrNull(), lines.lastOrNull()?.takeIf { lines.size > 1 })
            .map { (start, end) -> EdgeLine(keyOf(text.substring(start, end)), start, end) }
            .filter { it.key.isNotEmpty() }
        return PageProfile(page.pageIndex, edges)
    }

    fun summarize(profile: PageProfile): PageSummary =
        PageSummary(
            pageIndex = profile.pageIndex,
            skippedRanges = profile.edgeLines
                .filter { isPageNumber(it.key) || it.key in repeatedKeys }
                .map { it.startOffset until it.endOffset },
        )

    companion object {
        const val MIN_REPEATED_PAGES = 3
        const val MIN_REPEATED_SHARE = 0.3

        fun create(profiles: List<PageProfile>): PdfOcrTtsTextFilter {
            val pagesByKey = profiles
                .flatMap { profile -> profile.edgeLines.map { it.key to profile.pageIndex } }
                .distinct()
                .groupingBy { it.first }
                .eachCount()
            val needed = maxOf(MIN_REPEATED_PAGES, kotlin.math.ceil(profiles.size * MIN_REPEATED_SHARE).toInt())
            return PdfOcrTtsTextFilter(pagesByKey.filterValues { it >= needed }.keys)
        }

        fun serializeProfile(profile: PageProfile): String =
            JSONObject()
                .put("pageIndex", profile.pageIndex)
                .put(
                    "edgeLines",
                    JSONArray().apply {
                        profile.edgeLines.forEach {
                            put(JSONObject().put("key", it.key).put("start", it.startOffset).put("end", it.endOffset))
                        }
                    },
                ).toString()

        /** The profile [serializeProfile] wrote, or null when [json] is not one. */
        fun parseProfile(json: String): PageProfile? =
            runCatching {
                val root = JSONObject(json)
                val lines = root.getJSONArray("edgeLines")
                PageProfile(
                    pageIndex = root.getInt("pageIndex"),
                    edgeLines = (0 until lines.length()).map { i ->
                        val line = lines.getJSONObject(i)
                        EdgeLine(line.getString("key"), line.getInt("start"), line.getInt("end"))
                    },
                )
            }.getOrNull()

        /** Lower case, white space dropped, every run of digits as "#". */
        private fun keyOf(line: String): String =
            line.lowercase().filterNot { it.isWhitespace() }.replace(Regex("\\d+"), "#")

        /** A key that is a number with at most some punctuation around it ("#", "-#-", "#/#"). */
        private fun isPageNumber(key: String): Boolean =
            '#' in key && key.all { it == '#' || !it.isLetter() }
    }
}
