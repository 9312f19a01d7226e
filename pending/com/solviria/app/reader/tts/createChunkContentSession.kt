package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.chunk.ChunkContentSession
import com.solviria.app.reader.tts.chunk.ReadiumTtsContentSession
import com.solviria.app.reader.tts.native_.NativeChunkContentSession
import com.solviria.app.reader.tts.native_.NativeTtsUtteranceIterator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Language

internal suspend fun createChunkContentSession(
    viewModel: TtsViewModel,
    locator: Locator,
): ChunkContentSession {
    if (viewModel.isNativeMode) {
        // Falls back to Chinese when no locale has been set.
        val language = viewModel.localeState
            ?: Language("zh")

        val iterator = NativeTtsUtteranceIterator(
            publication = viewModel.publication,
            initialLocator = locator,
            speechLanguage = language,
            remoteVoiceService = viewModel.remoteVoiceClientOrNull(),
        )
        // A second iterator from the same locator lets preloading advance without moving the
        // playback iterator.
        val preloadIterator = NativeTtsUtteranceIterator(
            publication = viewModel.publication,
            initialLocator = locator,
            speechLanguage = language,
            remoteVoiceService = viewModel.remoteVoiceClientOrNull(),
        )

        // A local cache is only supported when a remote voice client exists.
        return NativeChunkContentSession(
            iterator = iterator,
            preloadIterator = preloadIterator,
            supportsLocalCache = viewModel.remoteVoiceClientOrNull() != null,
        ).apply {
            // Playback starts at the requested locator before the session is returned.
            startPlaybackAt(locator)
        }
    }

    // Non-native mode uses the Readium engine over the whole publication.
    return ReadiumTtsContentSession().apply {
        startPlaybackAt(viewModel.publication, locator)
    }
}
