/*
 * Builds a chunk content session for a locator and opens it at that locator before returning it,
 * so callers get a ready session. Native mode gets a native session fed by two utterance
 * iterators; every other mode gets a Readium session opened on the publication.
 */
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
    if (viewModel.isNativeMode()) {
        // Uses the locale state as the language and falls back to Chinese ("zh") when it is null.
        val language = viewModel.localeState.value?.let { Language(it) }
            ?: Language("zh")

        val iterator = NativeTtsUtteranceIterator(
            publication = viewModel.publication,
            initialLocator = locator,
            language = language,
            onlineChapterSource = viewModel.onlineBookSource,
        )
        // A second iterator built from the same start, so the window iterator and the feed
        // iterator each keep their own position.
        val preloadIterator = NativeTtsUtteranceIterator(
            publication = viewModel.publication,
            initialLocator = locator,
            language = language,
            onlineChapterSource = viewModel.onlineBookSource,
        )

        return NativeChunkContentSession(
            feedIterator = iterator,
            windowIterator = preloadIterator,
        ).apply {
            open(locator)
        }
    }

    return ReadiumTtsContentSession().apply {
        open(viewModel.publication, locator)
    }
}
