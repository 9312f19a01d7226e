/*
 * Used as the collector of a preferences flow: each emitted value goes to the dialog's updateUi,
 * and emission waits until that call returns.
 */
package com.solviria.app.reader.widget

import org.readium.r2.navigator.preferences.Configurable
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceFlowCollector(
    private val settingDialogText: SettingDialogText
) : FlowCollector<Configurable.Preferences<*>> {

    override suspend fun emit(value: Configurable.Preferences<*>) {
        settingDialogText.updateUi(value)
    }
}
