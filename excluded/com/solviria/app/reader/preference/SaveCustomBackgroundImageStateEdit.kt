/*
 * Writes a custom background image choice in one DataStore edit: the image href, the full state as
 * JSON, and the recent-images list as a JSON array.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.model.BackgroundImageState
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private class SaveCustomBackgroundImageStateEdit(
    private val normalizedState: BackgroundImageState,
    private val recentImages: List<BackgroundImageState>,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[backgroundImageHref] = normalizedState.requiredHref()
        // The whole state is kept as a JSON string because preference keys hold only primitive
        // types and strings.
        preferences[customBackgroundImageState] =
            Json.encodeToString(BackgroundImageState.serializer(), normalizedState)
        preferences[recentCustomBackgroundImages] =
            Json.encodeToString(ListSerializer(BackgroundImageState.serializer()), recentImages)
    }
}
