/*
 * PdfOcrScript maps language tags and OCR model names to a script, and maps a script back to a
 * voice language tag.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import org.junit.Assert.assertEquals
import org.junit.Test

/** Which OCR script a language or a model stands for (the scheduler picks models and voices by it). */
class PdfOcrScriptTest {

    @Test
    fun languageTagsMapByTheirPrimarySubtag() {
        // Only the primary subtag counts, whether it ends at '-' or '_'.
        assertEquals(PdfOcrScript.CHINESE, PdfOcrScript.fromLanguageTag("zh-Hant"))
        assertEquals(PdfOcrScript.JAPANESE, PdfOcrScript.fromLanguageTag("ja_JP"))
        assertEquals(PdfOcrScript.DEVANAGARI, PdfOcrScript.fromLanguageTag("mr"))
        // A null tag falls back to LATIN.
        assertEquals(PdfOcrScript.LATIN, PdfOcrScript.fromLanguageTag(null))
    }

    @Test
    fun modelNamesMapToTheirScript() {
        assertEquals(PdfOcrScript.CHINESE, PdfOcrScript.fromModelName("ppocr:v5-mobile-base"))
        assertEquals(PdfOcrScript.KOREAN, PdfOcrScript.fromModelName("mlkit:korean-v2"))
        // An unrecognized model name falls back to LATIN.
        assertEquals(PdfOcrScript.LATIN, PdfOcrScript.fromModelName("mlkit:unknown-v2"))
    }

    @Test
    fun onlyLatinHasNoDefaultVoiceLanguage() {
        assertEquals(null, PdfOcrScript.LATIN.toLanguageTagOrNull())
        // toLanguageTag fills LATIN's missing tag with "en".
        assertEquals("en", PdfOcrScript.LATIN.toLanguageTag())
        assertEquals("ko", PdfOcrScript.KOREAN.toLanguageTagOrNull())
    }
}
