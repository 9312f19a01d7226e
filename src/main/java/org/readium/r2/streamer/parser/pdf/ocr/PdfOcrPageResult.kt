/*
 * Holds one page's OCR outcome from one script model; the status tells whether the optional text,
 * language tag, box JSON and page size carry anything.
 */
package org.readium.r2.streamer.parser.pdf.ocr

internal data class PdfOcrPageResult(
    val filePath: String,
    val pageIndex: Int,
    val script: PdfOcrScript,
    val modelId: String,
    val text: String? = null,
    val languageTag: String? = null,
    val boundingBoxesJson: String? = null,
    val pageWidth: Float? = null,
    val pageHeight: Float? = null,
    val status: PdfOcrPageStatus,
    val errorMessage: String? = null,
)
