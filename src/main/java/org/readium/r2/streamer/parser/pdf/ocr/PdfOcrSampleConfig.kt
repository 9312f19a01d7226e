package org.readium.r2.streamer.parser.pdf.ocr

/**
 * The OCR setup a sample decision was made with (recognizer engine, its version and settings
 * signature); a stored decision made with another setup is not reused.
 */
data class PdfOcrSampleConfig(
    val engineId: String,
    val engineVersion: String,
    val configSignature: String,
)
