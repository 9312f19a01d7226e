/*
 * Maps a locale-style language code to a TTS preview language by prefix, falling back to English.
 */
package com.solviria.app.reader.page.uistate

fun fromLanguageCode(languageCode: String?): TtsPreviewLanguage {
    // A null code becomes empty and falls to English. For example, "ZH_TW" becomes "zh-tw".
    val normalized = languageCode
        .orEmpty()
        .replace('_', '-')
        .lowercase()

    return when {
        // The traditional Chinese checks must come before the plain "zh" branch, which would also
        // match them. For example, "zh-hk" is traditional and "zh-cn" is simplified.
        normalized.startsWith("zh-hant") ||
            normalized.startsWith("zh-tw") ||
            normalized.startsWith("zh-hk") ||
            normalized.startsWith("zh-mo") -> TtsPreviewLanguage.TRADITIONAL_CHINESE
        normalized.startsWith("zh") -> TtsPreviewLanguage.SIMPLIFIED_CHINESE
        normalized.startsWith("ja") -> TtsPreviewLanguage.JAPANESE
        normalized.startsWith("ko") -> TtsPreviewLanguage.KOREAN
        normalized.startsWith("es") -> TtsPreviewLanguage.SPANISH
        normalized.startsWith("fr") -> TtsPreviewLanguage.FRENCH
        normalized.startsWith("hi") -> TtsPreviewLanguage.HINDI
        normalized.startsWith("ru") -> TtsPreviewLanguage.RUSSIAN
        else -> TtsPreviewLanguage.ENGLISH
    }
}
