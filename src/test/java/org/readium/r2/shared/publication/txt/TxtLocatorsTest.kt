/*
 * Sets up a two-chapter publication whose links carry each chapter's character range in the book,
 * and whose metadata gives the book length, then converts locators both ways. Reading a locator
 * takes the first of these that applies: a stored chapter index and offset; a chapter progression
 * with a stored index; or a total progression mapped onto the chapter ranges. Writing a locator
 * derives both progressions from the chapter's range.
 */
package org.readium.r2.shared.publication.txt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * The TXT locators: a chapter index plus a character offset in the chapter, read from and
 * written to Readium locators through the chapters' book offsets and the book's total length.
 */
class TxtLocatorsTest {

    /** Chapter 0 covers book offsets 0..100, chapter 1 covers 100..400; the book has 400 chars. */
    private val publication = Publication(
        Manifest(
            metadata = Metadata(otherMetadata = mapOf("totalWordCount" to 400)),
            readingOrder = listOf(chapter("c0.txt", 0, 100), chapter("c1.txt", 100, 400)),
        ),
    )

    /**
     * The offsets are stored as properties on each reading-order link.
     */
    private fun chapter(href: String, start: Long, end: Long) = Link(
        href = Url(href)!!,
        mediaType = MediaType.TEXT,
        properties = Properties(
            mapOf("chapterCharStartOffsetInBook" to start, "chapterCharEndOffsetInBook" to end),
        ),
    )

    /**
     * The href is always c0.txt; the chapter index or the progression picks the chapter, not the
     * href.
     */
    private fun locator(locations: Locator.Locations) =
        Locator(href = Url("c0.txt")!!, mediaType = MediaType.TEXT, locations = locations)

    @Test
    fun storedChapterAndOffsetWinOverProgression() {
        val located = locator(
            Locator.Locations(
                progression = 0.9,
                totalProgression = 0.9,
                otherLocations = mapOf("chapterIndex" to 1, "charOffsetInChapter" to 5),
            ),
        ).toTxtDocumentLocator(publication)
        // The stored index 1 and offset 5 are used, and the 0.9 progressions are ignored.
        assertEquals(TxtDocumentLocator(1, 5), located)
    }

    @Test
    fun totalProgressionIsMappedOntoChapterLengths() {
        // 0.5 of 400 is book offset 200: 100 chars into chapter 1.
        val located = locator(Locator.Locations(totalProgression = 0.5)).toTxtDocumentLocator(publication)
        assertEquals(TxtDocumentLocator(1, 100), located)
    }

    @Test
    fun offsetAtAChapterEndFallsIntoTheNextChapter() {
        // 0.25 of 400 is book offset 100, the end of chapter 0 (half-open ranges).
        val located = locator(Locator.Locations(totalProgression = 0.25)).toTxtDocumentLocator(publication)
        assertEquals(TxtDocumentLocator(1, 0), located)
    }

    @Test
    fun totalProgressionPastTheLastChapterFallsBackToTheBookStart() {
        val located = locator(Locator.Locations(totalProgression = 1.0)).toTxtDocumentLocator(publication)
        // 1.0 of 400 is offset 400, which lies in no half-open chapter range, so the result is
        // chapter 0, offset 0.
        assertEquals(TxtDocumentLocator(0, 0), located)
    }

    @Test
    fun chapterProgressionGivesAnOffsetClampedToTheChapter() {
        val inside = locator(
            Locator.Locations(progression = 0.4, otherLocations = mapOf("chapterIndex" to 1)),
        ).toTxtDocumentLocator(publication)
        // Chapter 1 is 300 characters long, and 0.4 of 300 is 120.
        assertEquals(TxtDocumentLocator(1, 120), inside)

        val past = locator(
            Locator.Locations(progression = 1.2, otherLocations = mapOf("chapterIndex" to 1)),
        ).toTxtDocumentLocator(publication)
        // 1.2 of 300 is 360, which is clamped to the chapter length of 300.
        assertEquals(TxtDocumentLocator(1, 300), past)
    }

    @Test
    fun chapterOutsideTheReadingOrderGivesNoLocator() {
        val located = locator(
            Locator.Locations(progression = 0.5, otherLocations = mapOf("chapterIndex" to 7)),
        ).toTxtDocumentLocator(publication)
        // Index 7 lies past the two chapters.
        assertNull(located)
    }

    @Test
    fun documentLocatorBecomesAReadiumLocatorWithBothProgressions() {
        val locator = TxtDocumentLocator(chapterIndex = 1, charOffsetInChapter = 150).toReadiumLocator(publication)!!
        assertEquals("c1.txt", locator.href.toString())
        // 150 of 300 characters is 0.5.
        assertEquals(0.5, locator.locations.progression!!, 1e-9)
        // The book offset is 100 + 150 = 250, out of 400.
        assertEquals(250.0 / 400.0, locator.locations.totalProgression!!, 1e-9)
        assertEquals(1, locator.locations.chapterIndex)
        assertEquals(150, locator.locations.charOffsetInChapter)
    }

    @Test
    fun rangeLocatorTakesProgressionFromItsStartAndKeepsItsEnd() {
        val range = TxtDocumentRangeLocator(
            chapterIndex = 1,
            charStartOffsetInChapter = 30,
            charEndOffsetInChapter = 60,
            highlight = "text",
        )
        val locator = range.toLocator(publication)!!
        // The start, 30 of 300, gives 0.1; the book offset 100 + 30 = 130, out of 400, gives the
        // total progression.
        assertEquals(0.1, locator.locations.progression!!, 1e-9)
        assertEquals(130.0 / 400.0, locator.locations.totalProgression!!, 1e-9)
        assertEquals(30, locator.locations.charOffsetInChapter)
        // The end, 60, is kept alongside the start.
        assertEquals(60, locator.locations.charEndOffsetInChapter)
        assertEquals("text", locator.text.highlight)
        // Chapter 2 does not exist, so no locator is made.
        assertNull(range.copy(chapterIndex = 2).toLocator(publication))
    }
}
