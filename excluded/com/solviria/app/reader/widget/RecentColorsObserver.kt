/*
 * Collects recent custom colors, re-rendering that list on each emission until cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun TtsDisplaySettingsActivity.observeRecentColors() {
    activityViewModel.recentColorsFlow.collect { recentColors ->
        renderRecentCustomColors(recentColors)
    }
}
