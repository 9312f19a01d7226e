/*
 * Feeds each editor update to the fragment UI; exits if there is no view model.
 */
package com.solviria.app.reader.widget

internal suspend fun SpacingSettingFragment.observeSpacingSettings() {
    val viewModel = getPreferencesViewModelOf() ?: return
    viewModel.editor.collect(SettingsStateCollector(this))
}
