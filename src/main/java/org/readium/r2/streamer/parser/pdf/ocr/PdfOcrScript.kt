/*
 * Maps BCP-47-style language tags and stored model names to OCR scripts, and falls back to LATIN
 * when nothing matches.
 */
package org.readium.r2.streamer.parser.pdf.ocr

enum class PdfOcrScript(
    val modelName: String,
) {
    LATIN("latin"),
    CHINESE("chinese"),
    DEVANAGARI("devanagari"),
    JAPANESE("japanese"),
    KOREAN("korean"),
    ;

    companion object {
        /**
         * Uses the primary subtag before '-' or '_', lowercased, so "zh-Hant" maps to CHINESE,
         * while "pt_BR" and null map to LATIN.
         */
        fun fromLanguageTag(languageTag: String?): PdfOcrScript =
            when (languageTag?.substringBefore('-')?.substringBefore('_')?.lowercase()) {
                "bho", "doi", "hi", "kok", "mai", "mr", "ne", "sa" -> DEVANAGARI
                "cmn", "yue", "zh" -> CHINESE
                "ja" -> JAPANESE
                "ko" -> KOREAN
                else -> LATIN
            }

        /**
         * An "mlkit:" name must equal "mlkit:<modelName>-v2", so "mlkit:korean-v2" maps to KOREAN.
         * Other names are compared with the bare modelName.
         */
        fun fromModelName(modelName: String?): PdfOcrScript =
            when {
                modelName == "ppocr:v5-mobile-base" -> CHINESE
                modelName?.startsWith("mlkit:") == true ->
                    entries.firstOrNull { script -> modelName == "mlkit:${script.modelName}-v2" } ?: LATIN
                else -> entries.firstOrNull { it.modelName == modelName } ?: LATIN
            }
    }
}
