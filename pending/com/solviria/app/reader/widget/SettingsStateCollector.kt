package com.solviria.app.reader.widget

import settings.Configurable
import settings.PdfEditorState
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStateCollector(
    private val fragment: SpacingSettingFragment
) : FlowCollector<PdfEditorState<Configurable.Item<*>>> {
    /**
     * Each emitted state goes straight to the fragment and runs in the collecting coroutine.
     */
    override suspend fun emit(value: PdfEditorState<Configurable.Item<*>>) {
        fragment.updateUiFromPreferences(value)
    }
}
