/*
 * Writes the useEpub flag under the caller-supplied Boolean key in a mutable preferences snapshot.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun MutablePreferences.saveBookOpenMode(
    key: Preferences.Key<Boolean>,
    useEpub: Boolean
) {
    set(key, useEpub)
}
