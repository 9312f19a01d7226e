/*
 * Persists a ReadingMode as its Int value under the caller's key; the object itself is not stored.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.solviria.app.reader.page.bean.ReadingMode

internal suspend fun MutablePreferences.saveBookReadingMode(
    key: Preferences.Key<Int>,
    readingMode: ReadingMode
) {
    set(key, readingMode.value)
}
