/*
 * Checks PdfPageLocators, which writes a zero-based page index and an OCR character range into a
 * Locator and reads them back. To read the page, it tries a stored index first, then the one-based
 * position, then a page fragment.
 */
package locators

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Locators into a PDF page's OCR text (PDF read-aloud progress and highlights rest on them). */
class PdfPageLocatorsTest {

    private val href = Url("book.pdf")!!

    @Test
    fun aCreatedLocatorGivesBackItsPageAndRange() {
        // Page index 4 and the character range 10 to 25 are checked; the size and text arguments
        // are not.
        val locator = PdfPageLocators.create(href, 4, 600f, 800f, 10, 25, 0.1, 0.5, "a", "sentence", "b")
        assertEquals(4, PdfPageLocators.pageIndexOf(locator))
        assertEquals(10, PdfPageLocators.charStartOffsetOf(locator))
        assertEquals(25, PdfPageLocators.charEndOffsetOf(locator))
        // The fragment is one-based, so index 4 is written as page=5.
        assertEquals(listOf("page=5"), locator.locations.fragments)
    }

    @Test
    fun withoutAStoredIndexThePageComesFromPositionThenFragment() {
        // Position 3 gives index 2, and the fragment page=7 below gives index 6; both are shifted
        // down by one.
        assertEquals(2, PdfPageLocators.pageIndexOf(Locator(href, MediaType.PDF, locations = Locator.Locations(position = 3))))
        assertEquals(6, PdfPageLocators.pageIndexOf(Locator(href, MediaType.PDF, locations = Locator.Locations(fragments = listOf("page=7")))))
        // With none of the three present, the page is null.
        assertNull(PdfPageLocators.pageIndexOf(Locator(href, MediaType.PDF)))
    }
}
