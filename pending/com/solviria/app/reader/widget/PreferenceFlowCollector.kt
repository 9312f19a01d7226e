package com.solviria.app.reader.widget

import editor.Configurable
import editor.PdfEditorState
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceFlowCollector(
    private val settingDialogText: SettingDialogText
) : FlowCollector<PdfEditorState<out Configurable.Value<*>>> {

    /**
     * Every preference state is forwarded to the dialog UI.
     */
    override suspend fun emit(value: PdfEditorState<out Configurable.Value<*>>) {
        settingDialogText.updateUi(value)
    }
}
