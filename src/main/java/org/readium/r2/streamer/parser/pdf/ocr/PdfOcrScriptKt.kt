/*
 * Maps each OCR script to a two-letter language tag; the nullable form gives null for LATIN, while
 * the other form gives LATIN the tag "en".
 */
package org.readium.r2.streamer.parser.pdf.ocr

fun PdfOcrScript.toLanguageTagOrNull(): String? = when (this) {
    PdfOcrScript.CHINESE -> "zh"
    PdfOcrScript.JAPANESE -> "ja"
    PdfOcrScript.KOREAN -> "ko"
    PdfOcrScript.DEVANAGARI -> "hi"
    PdfOcrScript.LATIN -> null
}

fun PdfOcrScript.toLanguageTag(): String = when (this) {
    PdfOcrScript.CHINESE -> "zh"
    PdfOcrScript.JAPANESE -> "ja"
    PdfOcrScript.KOREAN -> "ko"
    PdfOcrScript.DEVANAGARI -> "hi"
    PdfOcrScript.LATIN -> "en"
}
