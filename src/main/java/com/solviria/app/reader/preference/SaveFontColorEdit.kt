/*
 * Saves the font color setting in one DataStore edit: the auto flag, the explicit color Int, and
 * the recent colors list.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private class SaveFontColorEdit(
    private val auto: Boolean,
    private val color: Int,
    private val recentColors: List<Int>,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[fontColorAuto] = auto
        // The color is written even when auto is true.
        preferences[fontColor] = color
        // Encoded as a compact JSON array, so the list [1, 2] is stored as the string "[1,2]".
        preferences[recentFontColors] =
            Json.encodeToString(ListSerializer(Int.serializer()), recentColors)
    }
}
