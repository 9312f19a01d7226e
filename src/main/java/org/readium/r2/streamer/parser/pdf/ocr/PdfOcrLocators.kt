/*
 * Thin OCR-side wrapper over PdfPageLocators that reads a page index or a character start offset
 * from a Locator, and builds a Locator for a text range on one page.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import locators.PdfPageLocators
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url

internal object PdfOcrLocators {
    /**
     * Returns null when PdfPageLocators finds no page index in the locator.
     */
    fun getPageIndex(locator: Locator): Int? = PdfPageLocators.pageIndexOf(locator)

    /**
     * Passes every argument through unchanged and in the same order.
     */
    fun createLocator(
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
    ): Locator = PdfPageLocators.create(
        href, pageIndex, pageWidth, pageHeight, charStartOffsetInPage, charEndOffsetInPage,
        pageProgression, totalProgression, before, highlight, after,
    )

    fun getCharStartOffset(locator: Locator): Int? = PdfPageLocators.charStartOffsetOf(locator)
}
