/*
 * Saves a book's TTS loop playback mode as its enum name under a per-book key; for example,
 * bookKey abc gives book_tts_loop_playback_mode_abc.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.reader.tts.TtsLoopPlaybackMode

internal fun MutablePreferences.saveBookLoopPlaybackMode(
    bookKey: String,
    mode: TtsLoopPlaybackMode,
) {
    set(
        key = stringPreferencesKey("book_tts_loop_playback_mode_$bookKey"),
        value = mode.name,
    )
}
