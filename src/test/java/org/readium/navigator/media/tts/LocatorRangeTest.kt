/*
 * Calls locatorForRange on locators whose highlight is Hello world., with ranges given as indexes
 * into the highlight. The cut text becomes the new highlight. Each offset the locator carries is
 * shifted by the range start, and the inclusive end plus one becomes the new end.
 */
package org.readium.navigator.media.tts

import org.junit.Assert.assertEquals
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

// Narrowing an utterance's locator to the spoken range (the highlight of read-aloud).
class LocatorRangeTest {

    private fun locator(otherLocations: Map<String, Any> = emptyMap(), mediaType: MediaType = MediaType.TEXT) = Locator(
        href = Url("chapter.txt")!!,
        mediaType = mediaType,
        locations = Locator.Locations(otherLocations = otherLocations),
        text = Locator.Text(before = "Say ", highlight = "Hello world.", after = " Bye"),
    )

    @Test
    fun txtOffsetsMoveWithTheRangeAndEndIsExclusive() {
        // 6..10 covers indexes 6 to 10 of Hello world., which is world, and the new start is 100 +
        // 6 = 106.
        val narrowed = locator(mapOf("charOffsetInChapter" to 100)).locatorForRange(6..10)
        assertEquals(106, narrowed.locations.otherLocations["charOffsetInChapter"])
        // The end is 100 + 10 + 1 = 111.
        assertEquals(111, narrowed.locations.otherLocations["charEndOffsetInChapter"])
        assertEquals("world", narrowed.text.highlight)
    }

    @Test
    fun withoutOffsetsTheCutTextMovesToBeforeAndAfter() {
        val narrowed = locator().locatorForRange(6..10)
        // Hello and its space move onto before, and the full stop moves onto after.
        assertEquals("Say Hello ", narrowed.text.before)
        assertEquals("world", narrowed.text.highlight)
        assertEquals(". Bye", narrowed.text.after)
    }

    @Test
    fun pdfOcrOffsetsMoveFromTheSentenceStartAndKeepTheOriginalSentence() {
        val narrowed = locator(
            mapOf("pdfOcrPageIndex" to 2, "pdfOcrCharStartInPage" to 40, "pdfOcrCharEndInPage" to 52),
            MediaType.PDF,
        ).locatorForRange(0..4)
        // The start is 40 + 0 = 40, and the end is 40 + 4 + 1 = 45.
        assertEquals(40, narrowed.locations.otherLocations["pdfOcrCharStartInPage"])
        assertEquals(45, narrowed.locations.otherLocations["pdfOcrCharEndInPage"])
        assertEquals(40, narrowed.locations.otherLocations["pdfOcrOriginalSentenceCharStartInPage"])
        // The sentence's first range, 40 to 52, is kept under the original keys.
        assertEquals(52, narrowed.locations.otherLocations["pdfOcrOriginalSentenceCharEndInPage"])
    }
}
