/*
 * PdfOcrTtsTextFilter works in two passes: a filter created from no profiles builds one profile
 * per page, and a filter created from those profiles reports which character ranges of a page's
 * text read-aloud skips. Profiles also round-trip through a JSON string.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity

/** Running headers and page numbers left out of PDF read-aloud. */
class PdfOcrTtsTextFilterTest {

    /** A page whose OCR lines are [lines], joined by spaces as the recognizer stores the text. */
    private fun page(index: Int, vararg lines: String): PdfOcrPageEntity {
        // Skipped ranges index into this string; on each page "Chapter One" spans characters 0 to
        // 10.
        val text = lines.joinToString(" ")
        val json = JSONObject().put(
            "blocks",
            JSONArray().put(
                JSONObject().put(
                    "lines",
                    JSONArray().apply {
                        lines.forEach { line ->
                            val box = JSONObject().put("left", 0.1).put("top", 0.1).put("right", 0.9).put("bottom", 0.2)
                            put(
                                JSONObject().put("text", line).put("writingMode", "HORIZONTAL_LTR").put("regionId", 0)
                                    .put("elements", JSONArray().put(JSONObject().put("text", line).put("box", box))),
                            )
                        }
                    },
                ),
            ),
        ).toString()
        return PdfOcrPageEntity(filePath = "a.pdf", pageIndex = index, text = text, boundingBoxesJson = json, status = 2)
    }

    /**
     * skippedRanges are inclusive IntRanges, hence last + 1 as the substring's end.
     */
    private fun skippedText(filter: PdfOcrTtsTextFilter, page: PdfOcrPageEntity): List<String> =
        filter.summarize(filter.buildProfile(page)).skippedRanges.map { page.text!!.substring(it.first, it.last + 1) }

    @Test
    fun aHeaderOnEnoughPagesAndBarePageNumbersAreSkipped() {
        // Every page repeats the first line and ends with its own page number.
        val pages = (0 until 4).map { page(it, "Chapter One", "Body text of page $it.", "${it + 1}") }
        val probe = PdfOcrTtsTextFilter.create(emptyList())
        val filter = PdfOcrTtsTextFilter.create(pages.map { probe.buildProfile(it) })
        // Page 2's number is "3", and its body line is still read.
        assertEquals(listOf("Chapter One", "3"), skippedText(filter, pages[2]))
    }

    @Test
    fun aFirstLineSeenOnTooFewPagesIsRead() {
        // Each first line appears on one page only.
        val pages = listOf(page(0, "Intro", "Body one."), page(1, "Other", "Body two."), page(2, "Third", "Body three."))
        val probe = PdfOcrTtsTextFilter.create(emptyList())
        val filter = PdfOcrTtsTextFilter.create(pages.map { probe.buildProfile(it) })
        assertTrue(skippedText(filter, pages[0]).isEmpty())
    }

    @Test
    fun aProfileSurvivesItsJsonForm() {
        val profile = PdfOcrTtsTextFilter.create(emptyList()).buildProfile(page(5, "Head", "Body.", "6"))
        assertEquals(profile, PdfOcrTtsTextFilter.parseProfile(PdfOcrTtsTextFilter.serializeProfile(profile)))
        // Text that is not JSON gives null rather than an exception.
        assertEquals(null, PdfOcrTtsTextFilter.parseProfile("not json"))
    }
}
