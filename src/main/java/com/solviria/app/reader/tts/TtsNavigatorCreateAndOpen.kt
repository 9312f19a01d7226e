package com.solviria.app.reader.tts

import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.Locator

/**
 * Creates a navigator for [locator] and opens it in the media service.
 * The navigator is closed again if opening the session fails.
 */
internal suspend fun TtsViewModel.createAndOpenTtsNavigator(
    locator: Locator,
    playbackMode: TtsPlaybackMode
): TtsNavigator<*, AndroidTtsPreferences, *, *>? {
    // A null navigator ends here without opening any session.
    val navigator = generateTtsNavigator(locator, playbackMode) ?: return null
    try {
        ReaderLogger.debug("TtsViewModel", "start openSession in tts view model: mode=$playbackMode")
        mediaService.openSession(
            publication.metadata.identifier ?: "",
            navigator,
            publication,
            nativeChapterCountForSession(),
            ttsSessionKey,
            playbackMode == TtsPlaybackMode.OFFLINE
        )
    } catch (e: Exception) {
        // The session never took the navigator, so closing it here keeps it from being left open.
        navigator.close()
        // Rethrowing keeps the failure visible to the caller; the navigator is already closed, so
        // it must not be reused.
        throw e
    }
    return navigator
}
