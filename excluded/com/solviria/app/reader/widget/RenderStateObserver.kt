/*
 * Collects display settings and calls render with each emitted state until cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun TtsDisplaySettingsActivity.observeRenderState() {
    activityViewModel.displaySettingsFlow.collect { uiState ->
        render(uiState)
    }
}
