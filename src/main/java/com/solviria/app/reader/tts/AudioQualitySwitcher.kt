package com.solviria.app.reader.tts

import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference

/**
 * The audio quality picked for online read-aloud, and whether a switch still waits for the
 * online session to restart. High quality needs a valid ULTRA_HD_TTS entitlement.
 */
internal object AudioQualitySwitcher {
    private var high: Boolean? = null
    private var pending = false

    /** Accepts a change of quality; the quality in force, or high without entitlement, is refused. */
    @Synchronized
    fun requestQuality(high: Boolean): Boolean {
        if (high && Reader.ultraHdTtsEntitlementProvider()?.valid != true) return false
        if (this.high == high) return false
        this.high = high
        pending = true
        return true
    }

    suspend fun persistQuality(high: Boolean) {
        ReaderPreference.saveTtsHighAudioQualitySelected(high)
    }

    @Synchronized
    fun isSwitchPending(): Boolean = pending

    @Synchronized
    fun clearPendingSwitch() {
        pending = false
    }
}
