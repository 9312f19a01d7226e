/*
 * Saves the chosen voice for a book path together with the reader's current time.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference

private suspend fun saveSelectedVoice(voiceId: String, path: String) {
    // An empty id saves neither the voice nor the time.
    if (voiceId.isEmpty()) return

    ReaderPreference.saveBookVoice(path, voiceId)
    val now = Reader.timeProvider()
    ReaderPreference.saveBookVoiceUpdateTime(path, now)
}
