/*
 * Stores the volume-key page-turn toggle in a mutable preferences snapshot that is being edited.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveVolumeKeyPageTurnEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[volumeKeyPageTurnEnabled] = enabled
}
