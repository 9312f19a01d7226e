package com.solviria.app.reader.utils

import java.util.Locale

/**
 * Locale匹配工具类
 * 统一 locale 匹配逻辑，支持语言匹配（忽略大小写）和语言代码匹配
 */
object LocaleMatcher {

    /**
     * 检查两个locale是否匹配
     * @param locale 第一个locale
     * @param targetLocale 第二个locale
     * @param langCode 语言代码（用于兼容性匹配）
     * @return 是否匹配
     */
    fun matchesLocale(locale: Locale?, targetLocale: Locale?, langCode: String = ""): Boolean {
        // A null on either side never matches, even when a language code is given.
        if (locale == null || targetLocale == null) return false

        // Languages match ignoring case, or the locale can match the given code instead.
        return locale.language.equals(targetLocale.language, ignoreCase = true) ||
                matchesLanguageCode(locale, langCode)
    }

    /**
     * 检查locale是否匹配语言代码
     */
    private fun matchesLanguageCode(locale: Locale, langCode: String): Boolean {
        if (langCode.isEmpty()) return false

        // 处理中文的特殊情况：中文 -> zh
        val targetLang = when (langCode) {
            "中文", "简体中文" -> "zh"
            else -> langCode
        }

        // This comparison is case-sensitive, unlike the language comparison in matchesLocale.
        return locale.language == targetLang
    }
}
