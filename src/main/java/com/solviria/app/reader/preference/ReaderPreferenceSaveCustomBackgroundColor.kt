/*
 * Activates a custom background color for day or night, chosen by isNight, and saves the recent
 * colors.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun MutablePreferences.saveCustomBackgroundColor(
    isNight: Boolean,
    color: Int,
    recentColors: List<Int>
) {
    // The active flag and color use isNight-specific keys, while the recent-color list is one
    // shared key.
    this[ReaderPreference.customBackgroundActiveKey(isNight)] = true
    this[ReaderPreference.customBackgroundColorKey(isNight)] = color
    // The list is stored as a JSON string; for example, [1, 2] becomes "[1,2]".
    this[recentCustomBackgroundColors] = Json.encodeToString(recentColors)
}
