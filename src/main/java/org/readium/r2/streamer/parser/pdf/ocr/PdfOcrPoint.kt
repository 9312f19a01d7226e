/*
 * Holds a single x/y position as a pair of floats.
 */
package org.readium.r2.streamer.parser.pdf.ocr

data class PdfOcrPoint(
    val x: Float,
    val y: Float,
)
