/*
 * Writes whether chapter titles are shown into the mutable preferences.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveShowChapterTitleEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[showChapterTitleEnabled] = enabled
}
