/*
 * Chooses a playback mode from the voice flags in a fixed priority order.
 */
package com.solviria.app.reader.tts

class TtsPlaybackModeResolver {
    fun resolvePlaybackMode(
        isMultiRoleSelected: Boolean,
        isRemoteVoice: Boolean,
        isOfflineVoice: Boolean,
        isChunkEnabledLocal: Boolean,
        isChunkEnabledRemote: Boolean,
    ): TtsPlaybackMode {
        // Multi-role forces REMOTE_CHUNK even for offline voices, and a remote voice is chunked
        // only when both chunk flags are on.
        return when {
            isMultiRoleSelected -> TtsPlaybackMode.REMOTE_CHUNK
            isOfflineVoice -> TtsPlaybackMode.OFFLINE
            !isRemoteVoice -> TtsPlaybackMode.SYSTEM
            isChunkEnabledLocal && isChunkEnabledRemote -> TtsPlaybackMode.REMOTE_CHUNK
            else -> TtsPlaybackMode.REMOTE_LEGACY
        }
    }
}
