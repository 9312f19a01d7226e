package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference

/**
 * Persists the audio quality choice; [high] selects the high quality setting.
 */
internal suspend fun switchAudioQuality(high: Boolean) {
    // Only stores the flag; nothing here touches playback that is already running.
    ReaderPreference.saveTtsHighAudioQualitySelected(high)
}
