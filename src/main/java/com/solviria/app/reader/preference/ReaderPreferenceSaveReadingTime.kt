/*
 * Stores a reading time Long in preferences; the key is fully qualified because the parameter
 * shadows it.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveReadingTime(preferences: MutablePreferences, readingTime: Long) {
    preferences[com.solviria.app.reader.preference.readingTime] = readingTime
}
