/*
 * Suspends while feeding preference updates into the dialog; returns at once without a view model.
 */
package com.solviria.app.reader.widget

internal suspend fun SettingDialogText.observeUserPreferences() {
    (userPreferencesViewModel?.preferencesFlow ?: return)
        .collect(PreferenceFlowCollector(this))
}
