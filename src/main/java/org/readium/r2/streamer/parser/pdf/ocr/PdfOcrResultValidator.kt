/*
 * Reports whether an OCR run produced any usable page, meaning a SUCCESS status together with
 * non-blank text.
 */
package org.readium.r2.streamer.parser.pdf.ocr

internal object PdfOcrResultValidator {
    fun hasReadablePages(pages: List<PdfOcrPageResult>): Boolean =
        pages.any { it.status == PdfOcrPageStatus.SUCCESS && hasText(it.text) }

    fun hasText(text: String?): Boolean = !text.isNullOrBlank()
}
