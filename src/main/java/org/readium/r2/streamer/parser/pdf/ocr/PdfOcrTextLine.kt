package org.readium.r2.streamer.parser.pdf.ocr

/** OCR-extracted text line from a PDF page. */
data class PdfOcrTextLine(
    val text: String,
    val confidence: Float?,
    val geometry: PdfOcrGeometry?,
    val elements: List<PdfOcrTextElement>,
    val writingMode: PdfOcrWritingMode = PdfOcrWritingMode.HORIZONTAL_LTR,
    val regionId: Int = 0,
)
