/*
 * Collects the custom color draft flow, redrawing the settings panel for each emitted draft until
 * cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun TtsDisplaySettingsActivity.observePanelState() {
    activityViewModel.customColorDraftFlow.collect { colorDraft: TtsHighlightColorEditorState ->
        renderSettingsPanel(colorDraft)
    }
}
