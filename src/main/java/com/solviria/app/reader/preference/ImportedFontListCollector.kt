/*
 * Decodes the JSON array stored under importedFontList in each Preferences snapshot into a
 * ReaderFont list and emits it downstream. Decoding problems never end the flow: a missing key, a
 * failed cast or parse, or JSON null each produce an empty list.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import app.log.ReaderLogger
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.ReaderFont
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.FlowCollector

internal class ImportedFontListCollector(
    private val downstream: FlowCollector<List<ReaderFont>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Defaulting to "[]" makes an absent key decode to an empty list instead of failing.
        val json = value[importedFontList] ?: "[]"
        val parsed: List<ReaderFont> = try {
            // Parse failures are swallowed here and fall back to an empty list
            val fromJson: List<ReaderFont>? = try {
                val genericSuperclass = ReaderPreferenceDataTypeToken().javaClass.genericSuperclass
                // The Moshi adapter type is the first type argument of the token's generic
                // superclass; a non-parameterized superclass throws here and is caught below.
                val type = (genericSuperclass as ParameterizedType).actualTypeArguments.first()
                MoshiProvider.moshi().adapter<List<ReaderFont>>(type).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            fromJson ?: emptyList()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse imported font list flow", e)
            emptyList()
        }
        downstream.emit(parsed)
    }
}
