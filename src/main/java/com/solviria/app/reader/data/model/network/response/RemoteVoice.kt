/*
 * Holds one voice from a network response, gives defaults to its optional fields, and derives a
 * Locale from lang.
 */
package com.solviria.app.reader.data.model.network.response

import app.voice2.VoiceTag
import java.util.Locale

data class RemoteVoice(
    val name: String,
    val voiceEngine: String,
    val voiceId: String = "",
    val gender: String,
    val lang: String,
    val isRecommend: Boolean,
    val dialect: String?,
    val source: String = "",
    val avatar: String? = null,
    val demoFile: String? = null,
    val voiceStyle: String? = null,
    val voiceType: String = "PUBLIC",
    val defaultVolume: Float? = null,
    val sceneTags: List<VoiceTag> = emptyList(),
    val textureTags: List<VoiceTag> = emptyList(),
    val isFavorite: Boolean = false
) {

    val locale: Locale
        get() = Locale(onlyLang, onlyCountry)

    /**
     * Takes the text after the last hyphen: "en-US" gives "US", but "en" with no hyphen gives "en"
     * again.
     */
    val onlyCountry: String
        get() = lang.split("-").last()

    /**
     * Takes the text before the first hyphen.
     */
    val onlyLang: String
        get() = lang.split("-").first()

}
