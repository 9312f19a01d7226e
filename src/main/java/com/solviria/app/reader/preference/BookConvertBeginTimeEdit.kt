/*
 * Stores a conversion begin time under a Long key the caller supplies.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.saveBookConvertBeginTime(
    key: Preferences.Key<Long>,
    time: Long,
) {
    set(key, time)
}
