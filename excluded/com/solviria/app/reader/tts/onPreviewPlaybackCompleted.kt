/*
 * After a preview ends, restarts the multi-role session from the start with auto-play, logs the
 * outcome and returns whether it resumed; without auto-play it returns false.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger

internal suspend fun onPreviewPlaybackCompleted(
    viewModel: TtsViewModel,
    autoPlay: Boolean,
): Boolean {
    if (!autoPlay) return false
    val resumed = viewModel.restartMultiRoleSession(
        fromStart = true,
        autoPlay = true,
    )
    ReaderLogger.debug(
        "TtsViewModel",
        "multi-role restart session completed after preview resumed=$resumed",
    )
    return resumed
}
