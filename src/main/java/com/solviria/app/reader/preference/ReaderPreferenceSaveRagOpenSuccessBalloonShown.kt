/*
 * Writes the given flag into the ragOpenSuccessBalloonShown key of a mutable preferences snapshot.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveRagOpenSuccessBalloonShown(preferences: MutablePreferences, shown: Boolean) {
    preferences[ragOpenSuccessBalloonShown] = shown
}
