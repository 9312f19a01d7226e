/*
 * Picks the language the TTS engine uses and the pause between utterances. The selected voice's
 * locale wins when present. Otherwise resolveTtsLanguage tries the publication's content language
 * and then the voice locale. getTtsLanguageChecked then blanks any code outside
 * SUPPORTED_LANGUAGES, while getPlaybackDelay only needs a CJK check on the resolved language.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.utils.extensions.resolveLanguage
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Publication
import java.util.Locale

object TtsLanguageExt {
    fun getTtsLanguageChecked(publication: Publication?, currentVoice: VoiceItem?): String {
        // Voices that are not BaseVoiceItem give null here, and the legacy code "in" is rewritten
        // to "id" so it matches the supported set.
        val lang = (currentVoice as? VoiceItem.BaseVoiceItem)?.locale?.language?.let { if (it == "in") "id" else it }
        var finalLang = if (lang.isNullOrBlank()) {
            resolveTtsLanguage(publication = publication, currentVoice = currentVoice)
        } else {
            lang
        }
        // A code outside the set, such as "sv", is logged and replaced by an empty string.
        if (!SUPPORTED_LANGUAGES.contains(finalLang)) {
            ReaderLogger.warn("TtsLangExt", "getTtsLanguageCheckSupported: finalLang is $finalLang, but not contains in supported set")
            finalLang = ""
        }
        ReaderLogger.debug("TtsLangExt", "getTtsLanguageCheckSupported: finalLang=$finalLang")

        return finalLang
    }

    fun getPlaybackDelay(
        publication: Publication?,
        currentVoice: VoiceItem?,
        playbackMode: TtsPlaybackMode,
    ): Int? {
        // REMOTE_CHUNK playback gets no delay; other modes get 80 for CJK content and 200
        // otherwise.
        if (playbackMode == TtsPlaybackMode.REMOTE_CHUNK) {
            return null
        }
        val lang = resolveTtsLanguage(publication = publication, currentVoice = currentVoice)
        return if (isCjkLanguage(lang)) {
            80
        } else {
            200
        }
    }

    private fun isCjkLanguage(lang: String): Boolean {
        // Only the primary subtag counts, case-insensitively, so "ZH-Hant" is treated as CJK.
        val normalized = lang.substringBefore("-").lowercase(Locale.ROOT)
        return normalized == "zh" || normalized == "ja" || normalized == "ko"
    }

    private fun resolveTtsLanguage(
        publication: Publication?,
        currentVoice: VoiceItem?,
    ): String {
        val contentRaw = publication?.let { ReaderLanguageResolver.resolveContentLanguage(it) }
        var contentLang = contentRaw?.resolveLanguage()
        ReaderLogger.info("TtsLangExt", "getTtsLanguage: contentLanguage=$contentLang")

        // Content language is tried before the voice locale here, which is the reverse of
        // getTtsLanguageChecked.
        if (contentLang.isNullOrEmpty() && currentVoice is VoiceItem.BaseVoiceItem) {
            contentLang = currentVoice.locale?.language
            ReaderLogger.info("TtsLangExt", "getTtsLanguage: currentVoice lang=$contentLang")
        }
        return contentLang ?: ""
    }

    private val SUPPORTED_LANGUAGES = setOf("zh", "en", "es", "fr", "ru", "de", "nl", "it",
        "pt", "ar", "pl", "ja", "ko", "el", "vi","id", "ms", "th", "hi")
}
