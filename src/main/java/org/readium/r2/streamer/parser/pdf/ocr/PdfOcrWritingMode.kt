package org.readium.r2.streamer.parser.pdf.ocr

/**
 * Text direction of OCR output: horizontal left-to-right or vertical right-to-left.
 */
enum class PdfOcrWritingMode {
    HORIZONTAL_LTR,
    VERTICAL_RTL,
}
