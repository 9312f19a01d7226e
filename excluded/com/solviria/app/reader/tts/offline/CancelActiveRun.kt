package com.solviria.app.reader.tts.offline

import assets.OfflineVoiceAssets
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels the run and waits for it to stop, then clears the stored voice assets before cleaning up.
 */
internal suspend fun cancelActiveRun(
    activeJob: Job?,
) {
    activeJob?.cancelAndJoin()
    OfflineVoiceAssets.store().clear("offline_tts_voice_assets")
    OfflineVoiceAssets.cleanup()
}
