/*
 * Stores red-dot consumed flags in a Preferences DataStore, prefixing each id with "leaf_" or
 * "parent_" so one id can hold both flags independently. Each setter writes one key in its own
 * edit; each observer reads that key from the store's data flow, treating an unset key as false.
 */
package com.solviria.mid.commonbiz.reddot.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class DataStoreRedDotStorage(private val store: DataStore<Preferences>) : RedDotStorage {

    private val String.leafKey: Preferences.Key<Boolean>
        get() = booleanPreferencesKey("leaf_$this")

    private val String.parentKey: Preferences.Key<Boolean>
        get() = booleanPreferencesKey("parent_$this")

    override suspend fun setParentConsumed(id: String, consumed: Boolean) {
        store.edit { it[id.parentKey] = consumed }
    }

    override suspend fun setConsumed(id: String, consumed: Boolean) {
        store.edit { it[id.leafKey] = consumed }
    }

    override fun observeParentConsumed(id: String): Flow<Boolean> {
        // Emits on every change to the store, even to other keys, so collectors may see the same
        // value repeated.
        return store.data.map { it[id.parentKey] ?: false }
    }

    override fun observeConsumed(id: String): Flow<Boolean> {
        return store.data.map { it[id.leafKey] ?: false }
    }
}
