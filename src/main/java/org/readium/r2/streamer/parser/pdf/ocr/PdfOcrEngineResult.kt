package org.readium.r2.streamer.parser.pdf.ocr

/**
 * The modelId records which model actually produced the text.
 */
public data class PdfOcrEngineResult(
    val text: String,
    val blocks: List<PdfOcrTextBlock>,
    /** Model that produced this result. */
    val modelId: String,
    val script: PdfOcrScript,
)
