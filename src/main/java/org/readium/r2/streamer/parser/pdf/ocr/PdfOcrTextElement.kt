/*
 * Holds one recognised text element with an optional confidence and optional geometry.
 */
package org.readium.r2.streamer.parser.pdf.ocr

data class PdfOcrTextElement(
    val text: String,
    val confidence: Float?,
    val geometry: PdfOcrGeometry?,
)
