/*
 * Builds OCR result JSON by hand, as one block holding the given lines and elements. It then
 * checks how parseElementBoxes places each element's text in the page string and how sentenceAt
 * picks the sentence at a character offset.
 */
package org.readium.r2.shared.publication.pdf

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** OCR boxes mapped onto the page text, and the sentence under a tap (PDF selection rests on them). */
class PdfOcrBoundingBoxJsonTest {

    /**
     * Each box is 0.1 wide starting at left, and all boxes share the same top and bottom.
     */
    private fun element(text: String, left: Double) =
        JSONObject().put("text", text).put("box", JSONObject().put("left", left).put("top", 0.1).put("right", left + 0.1).put("bottom", 0.2))

    /**
     * Each line carries the writing mode and region id that the parser requires.
     */
    private fun json(vararg lines: Pair<String, List<JSONObject>>): String =
        JSONObject().put(
            "blocks",
            JSONArray().put(
                JSONObject().put(
                    "lines",
                    JSONArray().apply {
                        lines.forEach { (text, elements) ->
                            put(JSONObject().put("text", text).put("writingMode", "HORIZONTAL_LTR").put("regionId", 0).put("elements", JSONArray(elements)))
                        }
                    },
                ),
            ),
        ).toString()

    @Test
    fun repeatedWordsMapToSuccessiveOccurrencesInThePageText() {
        val page = "the cat and the dog"
        val boxes = PdfOcrBoundingBoxJson.parseElementBoxes(
            json("the cat and the dog" to listOf(element("the", 0.0), element("cat", 0.1), element("and", 0.2), element("the", 0.3), element("dog", 0.4))),
            page,
        )
        // Both the's are found in order, so the second one maps to 12 rather than back to 0.
        assertEquals(listOf(0, 4, 8, 12, 16), boxes.map { it.startOffset })
        assertEquals(0, boxes[3].lineStartOffset)
        // The line's offsets span the whole page text, 0 to 19.
        assertEquals(page.length, boxes[3].lineEndOffset)
    }

    @Test
    fun linesWithoutWritingModeOrRegionAreSkipped() {
        // This line has text and an element, but neither a writing mode nor a region id.
        val bad = JSONObject().put(
            "blocks",
            JSONArray().put(JSONObject().put("lines", JSONArray().put(JSONObject().put("text", "x").put("elements", JSONArray().put(element("x", 0.0)))))),
        ).toString()
        assertEquals(0, PdfOcrBoundingBoxJson.parseElementBoxes(bad, "x").size)
    }

    @Test
    fun theSentenceHoldingTheOffsetIsChosen() {
        val page = "First one here. Second one there. Third."
        // The offset of there, 27, falls in the second sentence, which starts at 16.
        val sentence = PdfOcrBoundingBoxJson.sentenceAt(page, "en", page.indexOf("there"))!!
        assertEquals("Second one there.", sentence.text)
        assertEquals(page.indexOf("Second"), sentence.startOffset)
    }
}
