/*
 * Forwards each preferences editor emitted by a flow, including null, to the fragment so it
 * refreshes its UI.
 */
package com.solviria.app.reader.widget

import org.readium.r2.navigator.preferences.PreferencesEditor
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStateCollector(
    private val fragment: SpacingSettingFragment
) : FlowCollector<PreferencesEditor<*>?> {
    override suspend fun emit(value: PreferencesEditor<*>?) {
        fragment.updateUiFromPreferences(value)
    }
}
