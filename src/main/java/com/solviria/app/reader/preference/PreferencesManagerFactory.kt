package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer

/**
 * Builds [PreferencesManager]s over a preferences [DataStore]. Each reader kind keeps two JSON
 * entries: one shared by every book of that [type] (what [preferencesEditor] lets through) and
 * one under the key passed to [createPreferenceManager] (what [preferencesFilter] lets through).
 * Reading adds the stored values over [defaultPreferences], the per-key entry last. A kind that
 * carries a reading background ([toReaderBackgroundPreferences] / [applyReaderBackgroundPreferences])
 * keeps it in one more entry, shared by every kind, so the background follows the reader across
 * formats.
 */
open class PreferencesManagerFactory<P : Configurable.Preferences<P>>(
    private val dataStore: DataStore<Preferences>,
    private val type: KClass<*>,
    private val preferencesEditor: PreferencesFilter<P>,
    private val preferencesFilter: PreferencesFilter<P>,
    private val serializer: PreferencesSerializer<P>,
    private val defaultPreferences: P,
    private val toReaderBackgroundPreferences: ((P) -> ReaderBackgroundPreferences)? = null,
    private val applyReaderBackgroundPreferences: ((P, ReaderBackgroundPreferences) -> P)? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val backgroundKey = stringPreferencesKey("reader_background_preferences")

    suspend fun createPreferenceManager(key: String): PreferencesManager<P> {
        val sharedKey = stringPreferencesKey("shared_" + (type.simpleName ?: key))
        val ownKey = stringPreferencesKey(key)
        val preferences = dataStore.data.map { data ->
            val merged = listOfNotNull(data[sharedKey], data[ownKey])
                .map { serializer.deserialize(it) }
                .fold(defaultPreferences) { merged, stored -> merged + stored }
            val background = data[backgroundKey]?.let { ReaderBackgroundPreferencesSerializer.fromJson(it) }
            val apply = applyReaderBackgroundPreferences
            if (background != null && apply != null) apply(merged, background) else merged
        }.stateIn(scope)
        return PreferencesManager(preferences) { newPreferences ->
            dataStore.edit { data ->
                data[sharedKey] = serializer.serialize(preferencesEditor.filter(newPreferences))
                data[ownKey] = serializer.serialize(preferencesFilter.filter(newPreferences))
                toReaderBackgroundPreferences?.let { toBackground ->
                    data[backgroundKey] = ReaderBackgroundPreferencesSerializer.toJson(toBackground(newPreferences))
                }
            }
        }
    }
}
