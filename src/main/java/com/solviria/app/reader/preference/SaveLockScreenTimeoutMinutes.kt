/*
 * Stores the given minute count under the lockScreenTimeoutMinutes key, overwriting any earlier
 * value, with no range check.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveLockScreenTimeoutMinutes(preferences: MutablePreferences, minutes: Int) {
    preferences[lockScreenTimeoutMinutes] = minutes
}
