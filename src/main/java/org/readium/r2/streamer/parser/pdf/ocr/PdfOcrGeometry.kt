/*
 * Holds an OCR region as exactly four points with a quality rating; any other point count throws
 * at construction.
 */
package org.readium.r2.streamer.parser.pdf.ocr

public data class PdfOcrGeometry(
    val points: List<PdfOcrPoint>,
    val quality: PdfOcrGeometryQuality,
) {
    init {
        require(points.size == 4) { "PDF OCR geometry must contain four points" }
    }
}
