package com.solviria.app.reader.tts

import app.log.ReaderLogger
import com.solviria.app.reader.preference.ReaderPreference

/**
 * Persists the [voiceId] and its [updateTime] to the preferences of the book at [bookFilePath].
 * Nothing is stored when [voiceId] is empty.
 */
internal suspend fun updateCurrentVoiceFromServer(
    voiceId: String,
    bookFilePath: String,
    updateTime: Long,
) {
    // An empty id would overwrite a stored voice with nothing, so the time is not stored either.
    if (voiceId.isNotEmpty()) {
        ReaderLogger.debug("TtsViewModel", "updateCurrentVoiceFromServer: update preference!")
        ReaderPreference.saveBookVoice(bookFilePath, voiceId)
        // Written after the id, so both are stored together for the same book path.
        ReaderPreference.saveBookVoiceUpdateTime(bookFilePath, updateTime)
    }
}
