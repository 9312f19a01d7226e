/*
 * Writes the shown flag under whichever Boolean key the caller passes, so the caller picks which
 * tip flag gets set.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun savePdfConvertFinishTipShown(
    preferences: MutablePreferences,
    key: Preferences.Key<Boolean>,
    shown: Boolean,
) {
    preferences[key] = shown
}
