/*
 * Picks the text-to-speech language for a publication and the current voice, suspending first for
 * the content language when the stage is CONTENT_READY_FOR_TTS, and logs the result.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.utils.ReaderLanguageResolver
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Publication

internal object TtsSessionLanguageResolver {
    /**
     * Only CONTENT_READY_FOR_TTS triggers the wait in resolve; OPEN_METADATA_ONLY skips it.
     */
    enum class Stage {
        OPEN_METADATA_ONLY,

        CONTENT_READY_FOR_TTS,
    }

    suspend fun resolve(
        publication: Publication,
        currentVoice: com.solviria.app.reader.data.model.ui.VoiceItem?,
        stage: Stage,
    ): String {
        // Once content is ready, wait for the content language before picking the TTS language.
        if (stage == Stage.CONTENT_READY_FOR_TTS) {
            ReaderLanguageResolver.awaitContentLanguage(publication)
        }
        // The awaited value is discarded, so the wait only orders the calls.
        return TtsLanguageExt.getTtsLanguageChecked(publication, currentVoice).also { lang ->
            ReaderLogger.debug(
                "TtsSessionLanguageResolver",
                "resolve fallback language=$lang, stage=$stage",
            )
        }
    }
}
