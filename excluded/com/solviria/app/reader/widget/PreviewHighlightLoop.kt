package com.solviria.app.reader.widget

// Advances the preview highlight every 400 ms while it is enabled in the current state.
internal suspend fun TtsDisplaySettingsActivity.runPreviewHighlightAnimation() {
    // Waits one interval before the first step, so no advance happens immediately on start.
    kotlinx.coroutines.delay(400L)
    while (true) {
        // Reads the latest state each tick instead of collecting, so setting changes apply next
        // tick.
        val uiState = activityViewModel.displaySettingsFlow.value
        // While disabled the loop keeps ticking but leaves previewPosition unchanged.
        if (uiState.playbackFollowEnabled) {
            previewPosition += 1
            updatePreview(uiState)
        }
        kotlinx.coroutines.delay(400L)
    }
}
