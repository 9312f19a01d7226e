/*
 * Decodes the JSON object stored under fontPreference in each Preferences snapshot into a
 * String-to-String map and emits it downstream. Decoding problems never end the flow: a missing
 * key, a failed cast or parse, or JSON null each produce an empty map.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import app.log.ReaderLogger
import com.solviria.app.core.utils.MoshiProvider
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.FlowCollector

internal class FontPreferenceCollector(
    private val downstream: FlowCollector<Map<String, String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaulting to "{}" makes an absent key decode to an empty map instead of failing.
        val json = value[fontPreference] ?: "{}"
        val parsed: Map<String, String> = try {
            // Parse failures are swallowed here and fall back to an empty map
            val fromJson: Map<String, String>? = try {
                val genericSuperclass = ReaderPreferenceTypeToken().javaClass.genericSuperclass
                // The Moshi adapter type is the first type argument of the token's generic
                // superclass; a non-parameterized superclass throws here and is caught below.
                val type = (genericSuperclass as ParameterizedType).actualTypeArguments.first()
                MoshiProvider.moshi().adapter<Map<String, String>>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            fromJson ?: emptyMap()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse font preference flow", e)
            emptyMap()
        }
        downstream.emit(parsed)
    }
}
