package org.readium.adapter.txtlegado.navigator

import org.readium.r2.shared.util.Language

/** Writing-direction facts about a [Language], from its primary subtag. */
internal object LanguageUtils {
    private val rtlLanguages = setOf("ar", "fa", "he", "iw", "ur", "yi", "ji", "ps", "sd", "ug", "dv", "ckb")
    private val verticalLanguages = setOf("zh", "ja", "ko", "mn")

    private fun primary(language: Language): String = language.code.substringBefore('-').lowercase()

    /** True for languages written right to left (Arabic, Persian, Hebrew, Urdu...). */
    fun isRtl(language: Language): Boolean = primary(language) in rtlLanguages

    /** True for languages that may be set in vertical lines (Chinese, Japanese, Korean, Mongolian). */
    fun isVerticalLanguage(language: Language): Boolean = primary(language) in verticalLanguages
}
