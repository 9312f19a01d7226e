/*
 * Outcome of OCR for one page: success, empty or failed.
 */
package org.readium.r2.streamer.parser.pdf.ocr

enum class PdfOcrPageStatus {
    SUCCESS,

    EMPTY,

    FAILED,
}
