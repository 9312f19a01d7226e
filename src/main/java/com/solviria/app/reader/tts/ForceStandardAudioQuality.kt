/*
 * Turns off the high-quality TTS audio preference, leaving standard quality.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference

private suspend fun forceStandardAudioQuality() {
    ReaderPreference.saveTtsHighAudioQualitySelected(false)
}
