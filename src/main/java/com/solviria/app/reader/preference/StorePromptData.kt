/*
 * Serializes the prompt-data map to JSON via Moshi and stores it under the review-prompt key.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.core.utils.MoshiProvider
import java.lang.reflect.ParameterizedType

internal suspend fun storePromptData(
    preferences: MutablePreferences,
    promptData: Map<String, Long>
) {
    val promptDataJson = try {
        // Reads Map<String, Long> back from the token's generic superclass, since a plain class
        // literal loses its type arguments.
        val type = PromptDataTypeToken::class.java
            .genericSuperclass
            .let { it as ParameterizedType }
            .actualTypeArguments
            .first()
        val adapter = MoshiProvider.moshi().adapter<Any>(type).indent("")
        adapter.toJson(promptData)
    } catch (e: Exception) {
        // Failures are printed, not rethrown.
        e.printStackTrace()
        ""
    }
    preferences[reviewRatingPromptPending] = promptDataJson
}
