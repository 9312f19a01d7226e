package com.solviria.app.reader.widget

// Collects editor updates until cancelled; does nothing without a view model or flow.
internal suspend fun SettingsMainFragment.observePreferenceEditors() {
    val viewModel = userPreferencesViewModelOf() ?: return
    // A null flow ends the call immediately; otherwise this suspends until cancelled.
    viewModel.editorFlow?.collect(PreferenceEditorCollector(this))
}
