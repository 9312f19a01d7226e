/*
 * Suspending wrapper whose only step is calling the dialog's recordAnalytics.
 */
package com.solviria.app.reader.widget

internal suspend fun SettingDialogText.onStopRecordAnalytics() {
    recordAnalytics()
}
