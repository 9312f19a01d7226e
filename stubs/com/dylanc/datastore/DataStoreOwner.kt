// Stand-in for DataStoreKTX (com.dylanc.datastore), which no Maven registry serves. Only what the
// project calls, written from its callers; it hands on to androidx datastore-preferences: each
// owner is one preferences DataStore named after it, each delegate one key named after the
// property.
package com.dylanc.datastore

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

interface IDataStoreOwner {
    val context: Context get() = DataStoreOwner.application

    val dataStore: DataStore<Preferences>

    fun intPreference(default: Int? = null): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<Int>> =
        ReadOnlyProperty { owner, property -> DataStorePreference(owner.dataStore, intPreferencesKey(property.name), default) }

    fun longPreference(default: Long? = null): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<Long>> =
        ReadOnlyProperty { owner, property -> DataStorePreference(owner.dataStore, longPreferencesKey(property.name), default) }

    fun booleanPreference(default: Boolean? = null): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<Boolean>> =
        ReadOnlyProperty { owner, property -> DataStorePreference(owner.dataStore, booleanPreferencesKey(property.name), default) }

    fun stringPreference(default: String? = null): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<String>> =
        ReadOnlyProperty { owner, property -> DataStorePreference(owner.dataStore, stringPreferencesKey(property.name), default) }
}

/**
 * Owner of the DataStore file [name]; one DataStore per name in the process, as DataStore
 * requires.
 */
open class DataStoreOwner(name: String) : IDataStoreOwner {

    override val dataStore: DataStore<Preferences> by lazy {
        stores.getOrPut(name) {
            PreferenceDataStoreFactory.create { application.preferencesDataStoreFile(name) }
        }
    }

    companion object {
        private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

        private var app: Application? = null

        /** The app whose files hold the stores: the running application unless one is set. */
        var application: Application
            get() = app ?: android.app.ActivityThread.currentApplication().also { app = it }
            set(value) { app = value }
    }
}

/**
 * One key of a DataStore: get() gives the stored value, or the default when nothing is stored.
 */
class DataStorePreference<V>(
    private val dataStore: DataStore<Preferences>,
    val key: Preferences.Key<V>,
    private val default: V?
) {
    fun asFlow(): Flow<V?> = dataStore.data.map { it[key] ?: default }

    suspend fun get(): V? = asFlow().first()

    /** A null value removes the key. */
    suspend fun set(value: V?) {
        dataStore.edit { preferences ->
            if (value == null) preferences.remove(key) else preferences[key] = value
        }
    }
}

