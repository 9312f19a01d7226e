package com.solviria.app.reader.tts.offline

import assets.OfflineVoiceAssets
import kotlinx.coroutines.Job

/**
 * Clears the stored voice assets first, then waits for the run to stop before cleaning up.
 */
internal suspend fun cancelActiveRun(
    activeJob: Job?,
) {
    OfflineVoiceAssets.store().clear("offline_tts_voice_assets")
    activeJob?.join()
    OfflineVoiceAssets.cleanup()
}
