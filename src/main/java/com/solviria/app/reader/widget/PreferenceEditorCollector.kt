/*
 * Relays each emitted PreferencesEditor, null included, to the fragment's
 * onPreferenceEditorChanged; observePreferenceEditors collects the view model's editor flow with
 * it.
 */
package com.solviria.app.reader.widget

import org.readium.r2.navigator.preferences.PreferencesEditor
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceEditorCollector(
    private val fragment: SettingsMainFragment
) : FlowCollector<PreferencesEditor<*>?> {
    override suspend fun emit(value: PreferencesEditor<*>?) {
        fragment.onPreferenceEditorChanged(value)
    }
}
