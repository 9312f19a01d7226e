/*
 * Writes the given Long update time as-is under the caller-supplied key; no clock is read here.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun MutablePreferences.saveBookVoiceUpdateTime(
    key: Preferences.Key<Long>,
    updateTime: Long
) {
    set(key, updateTime)
}
