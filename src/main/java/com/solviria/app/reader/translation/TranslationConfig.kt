/*
 * Holds one translation setting: languages, display mode, an enabled flag and a remembered pair
 * string, with helpers that compare languages only after LanguageCodes normalization.
 */
package com.solviria.app.reader.translation

/**
 * 翻译配置
 */
data class TranslationConfig(
    val sourceLanguage: String?,
    val targetLanguage: String,
    val displayMode: TranslationDisplayMode = TranslationDisplayMode.BILINGUAL,
    val enabled: Boolean = false,
    val rememberedLanguagePair: String? = null
) {
    fun isSameLanguage(): Boolean {
        val normalizedSource = LanguageCodes.normalizeLanguageTag(sourceLanguage) ?: return false
        val normalizedTarget = LanguageCodes.normalizeLanguageTag(targetLanguage) ?: return false
        return normalizedSource == normalizedTarget
    }

    /**
     * Null when either side fails to normalize; e.g. source "en-US" and target "zh_CN" give
     * "en->zh".
     */
    fun getLanguagePairKey(): String? {
        val normalizedSource = LanguageCodes.normalizeLanguageTag(sourceLanguage) ?: return null
        val normalizedTarget = LanguageCodes.normalizeLanguageTag(targetLanguage) ?: return null
        return "$normalizedSource->$normalizedTarget"
    }
}
