/*
 * Moves a highlight color to the front of the recent colors, hands the new list back through the
 * Ref, and stores it as JSON.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.jvm.internal.Ref

internal fun saveRecentTtsHighlightColor(
    preferences: MutablePreferences,
    recentColors: Ref.ObjectRef<List<TtsCustomHighlightColor>>,
    color: TtsCustomHighlightColor,
) {
    val storedColors = ReaderPreference.decodeTtsHighlightColors(preferences[recentTtsHighlightColors])
    // Newest color first, without duplicates, keeping at most six entries.
    recentColors.element = (listOf(color) + storedColors.filterNot { it == color }).take(6)
    // Example: stored [A, B, C] with color B yields [B, A, C], and that list is written back as a
    // JSON array.
    preferences[recentTtsHighlightColors] =
        Json.encodeToString(
            ListSerializer(TtsCustomHighlightColor.serializer()),
            recentColors.element,
        )
}
