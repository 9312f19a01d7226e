/*
 * Holds one recognised text block: optional geometry, its lines, a writing mode defaulting to
 * horizontal left-to-right, and a region number defaulting to 0.
 */
package org.readium.r2.streamer.parser.pdf.ocr

data class PdfOcrTextBlock(
    val text: String,
    val geometry: PdfOcrGeometry?,
    val lines: List<PdfOcrTextLine>,
    val writingMode: PdfOcrWritingMode = PdfOcrWritingMode.HORIZONTAL_LTR,
    val regionId: Int = 0,
)
