/*
 * One native OCR text line: its text, a confidence value and four integer x/y coordinate pairs.
 */
package org.readium.r2.pdf.ocr.paddle

internal data class PaddleOcrLine(
    val text: String,
    val confidence: Float,
    val x0: Int,
    val y0: Int,
    val x1: Int,
    val y1: Int,
    val x2: Int,
    val y2: Int,
    val x3: Int,
    val y3: Int,
)
