/*
 * Describes a voice entry whose hyphenated lang tag is split into language and country to build a
 * Locale.
 */
package com.solviria.app.reader.data.model.network

import java.util.Locale

data class RemoteVoice(
    val name: String,
    val voiceEngine: String,
    val gender: String,
    val lang: String,
    val isRecommend: Boolean,
    val dialect: String?,
    val source: String
) {
    val onlyLang: String get() = lang.split("-").first()
    /**
     * For "en-US" this gives US, but a tag with no hyphen, such as "en", gives en for both parts.
     */
    val onlyCountry: String get() = lang.split("-").last()
    val locale: Locale get() = Locale(onlyLang, onlyCountry)

    fun isChineseStr(name: String?): Boolean {
        if(name.isNullOrEmpty()){
            return false
        }
        // Returns true at the first character in the CJK ideograph range U+4E00 to U+9FA5.
        for (element in name) {
            val str = element.toString()
            if (str.matches("[\u4e00-\u9FA5]".toRegex())) return true
        }
        return false
    }
}
