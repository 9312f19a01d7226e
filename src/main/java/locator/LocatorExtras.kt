package locator

import locators.PdfPageLocators
import org.readium.r2.shared.publication.Locator

/** Extra values a decoration's locator may carry: its tint and its character range in the page text. */
object LocatorExtras {
    const val TINT_COLOR = "tintColor"

    fun tintColor(locator: Locator): Int? =
        (locator.locations.otherLocations[TINT_COLOR] as? Number)?.toInt()

    fun startOffset(locator: Locator): Int? = PdfPageLocators.charStartOffsetOf(locator)

    fun endOffset(locator: Locator): Int? = PdfPageLocators.charEndOffsetOf(locator)
}
