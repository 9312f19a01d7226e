/*
 * Saves the last reading mode by storing its value field, not the ReadingMode object, under
 * lastReadingMode.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.page.bean.ReadingMode

private class SaveLastReadingModeEdit(
    private val readingMode: ReadingMode,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[lastReadingMode] = readingMode.value
    }
}
