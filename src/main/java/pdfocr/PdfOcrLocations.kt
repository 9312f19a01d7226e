package pdfocr

import org.readium.r2.shared.publication.Locator

/**
 * Character offsets of a PDF OCR sentence within its page, kept in a locator's otherLocations.
 * The "original" bounds are those of the whole sentence, before the locator was narrowed to a
 * range of it.
 */
object PdfOcrLocations {
    private fun Locator.number(key: String): Number? = locations.otherLocations[key] as? Number

    fun sentenceCharStartInPage(locator: Locator): Int? = locator.number("pdfOcrCharStartInPage")?.toInt()

    fun originalSentenceCharStartInPage(locator: Locator): Long? =
        (locator.number("pdfOcrOriginalSentenceCharStartInPage") ?: locator.number("pdfOcrCharStartInPage"))?.toLong()

    fun originalSentenceCharEndInPage(locator: Locator): Long? =
        (locator.number("pdfOcrOriginalSentenceCharEndInPage") ?: locator.number("pdfOcrCharEndInPage"))?.toLong()
}
