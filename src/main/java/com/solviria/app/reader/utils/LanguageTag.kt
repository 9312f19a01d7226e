/*
 * Defines fixed language codes as singleton subclasses. resolveDefault returns the Chinese code
 * when the device locale's language starts with "zh" and the English code otherwise, including for
 * Korean or Japanese locales.
 */
package com.solviria.app.reader.utils

import java.util.Locale

sealed class LanguageTag(val code: String) {

    companion object {
        fun resolveDefault(): String {
            val language = Locale.getDefault().language
            return if (language.startsWith("zh")) {
                ChineseTag.code
            } else {
                EnglishTag.code
            }
        }
    }

    object ChineseTag : LanguageTag("zh")
    object EnglishTag : LanguageTag("en")
    object KoreanTag : LanguageTag("ko")
    object JapaneseTag : LanguageTag("ja")
}
