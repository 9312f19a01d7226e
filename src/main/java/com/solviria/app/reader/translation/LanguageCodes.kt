/*
 * Reduces a language tag to its lowercase language subtag, e.g. "zh_CN" becomes "zh-CN" and then
 * "zh", or returns null when the input is blank or undetermined.
 */
package com.solviria.app.reader.translation

import java.util.Locale

/**
 * 语言工具类
 */
object LanguageCodes {
    fun normalizeLanguageTag(language: String?): String? {
        if (language == null) return null
        val trimmed = language.trim().replace('_', '-')
        if (trimmed.isEmpty() || trimmed.equals("und", ignoreCase = true)) {
            return null
        }
        val locale = Locale.forLanguageTag(trimmed)
        val normalized = locale.language
        // forLanguageTag yields an empty language for a malformed tag, so such input also maps to
        // null.
        if (normalized.isEmpty() || normalized.equals("und", ignoreCase = true)) {
            return null
        }
        return normalized.lowercase(Locale.ROOT)
    }
}
