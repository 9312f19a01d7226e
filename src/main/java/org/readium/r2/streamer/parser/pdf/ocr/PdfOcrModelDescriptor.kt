/*
 * Identifies one OCR model by id and version, with its script and language tags.
 */
package org.readium.r2.streamer.parser.pdf.ocr

public data class PdfOcrModelDescriptor(
    val id: String,
    val version: String,
    val script: PdfOcrScript,
    val languageTags: Set<String>,
)
