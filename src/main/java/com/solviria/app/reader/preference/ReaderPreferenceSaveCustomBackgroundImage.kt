/*
 * Activates a custom background image for the slot selected by isNight, storing its color, image
 * href and recent colors.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun MutablePreferences.saveCustomBackgroundImage(
    isNight: Boolean,
    color: Int,
    backgroundImageHref: String,
    recentColors: List<Int>
) {
    this[ReaderPreference.customBackgroundActiveKey(isNight)] = true
    this[ReaderPreference.customBackgroundColorKey(isNight)] = color
    // Qualified because the parameter shadows the key; this key ignores isNight, so day and night
    // share one href.
    this[com.solviria.app.reader.preference.backgroundImageHref] = backgroundImageHref
    this[recentCustomBackgroundColors] = Json.encodeToString(recentColors)
    // Deletes the customBackgroundImageState entry, leaving it absent rather than set to a value.
    remove(customBackgroundImageState)
}
