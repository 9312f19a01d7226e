package locators

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Locators into the OCR text of a PDF page: the page as fragment "page=N" and position N (1-based),
 * the page index and the character range in the page's OCR text in otherLocations, and the text
 * around the range.
 */
object PdfPageLocators {
    const val PAGE_INDEX = "pageIndex"
    const val CHAR_START_OFFSET_IN_PAGE = "charStartOffsetInPage"
    const val CHAR_END_OFFSET_IN_PAGE = "charEndOffsetInPage"
    const val PAGE_WIDTH = "pageWidth"
    const val PAGE_HEIGHT = "pageHeight"

    fun create(
        href: Url,
        pageIndex: Int,
        pageWidth: Float?,
        pageHeight: Float?,
        charStartOffsetInPage: Int,
        charEndOffsetInPage: Int,
        pageProgression: Double?,
        totalProgression: Double?,
        before: String?,
        highlight: String,
        after: String?,
    ): Locator =
        Locator(
            href = href,
            mediaType = MediaType.PDF,
            locations = Locator.Locations(
                fragments = listOf("page=${pageIndex + 1}"),
                progression = pageProgression,
                position = pageIndex + 1,
                totalProgression = totalProgression,
                otherLocations = buildMap {
                    put(PAGE_INDEX, pageIndex)
                    put(CHAR_START_OFFSET_IN_PAGE, charStartOffsetInPage)
                    put(CHAR_END_OFFSET_IN_PAGE, charEndOffsetInPage)
                    pageWidth?.let { put(PAGE_WIDTH, it) }
                    pageHeight?.let { put(PAGE_HEIGHT, it) }
                },
            ),
            text = Locator.Text(before = before, highlight = highlight, after = after),
        )

    /** The 0-based page: the stored index, else the position, else the "page=N" fragment. */
    fun pageIndexOf(locator: Locator): Int? {
        val locations = locator.locations
        (locations.otherLocations[PAGE_INDEX] as? Number)?.let { return it.toInt() }
        locations.position?.let { return it - 1 }
        return locations.fragments
            .firstNotNullOfOrNull { it.substringAfter("page=", "").toIntOrNull() }
            ?.let { it - 1 }
    }

    fun charStartOffsetOf(locator: Locator): Int? =
        (locator.locations.otherLocations[CHAR_START_OFFSET_IN_PAGE] as? Number)?.toInt()

    fun charEndOffsetOf(locator: Locator): Int? =
        (locator.locations.otherLocations[CHAR_END_OFFSET_IN_PAGE] as? Number)?.toInt()
}
