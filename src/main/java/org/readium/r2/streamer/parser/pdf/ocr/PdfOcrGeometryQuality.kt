/*
 * Two-valued quality flag for OCR geometry: exact or approximate.
 */
package org.readium.r2.streamer.parser.pdf.ocr

enum class PdfOcrGeometryQuality {
    EXACT,
    APPROXIMATE,
}
