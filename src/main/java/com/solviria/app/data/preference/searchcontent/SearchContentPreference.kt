/*
 * Stores search-history string lists as Moshi JSON in a DataStore whose name comes from
 * envManager.getNameWithEnvPrefix. Each book id has its own key, and one fixed key holds the
 * shelve history. A read takes the first value of the data flow. A missing, empty or null-parsed
 * value comes back as an empty list.
 */
package com.solviria.app.data.preference.searchcontent

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.env.EnvConfig
import app.env.EnvConfigSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import app.log.ReaderLogger

class SearchContentPreference(private val envManager: EnvConfigSource<EnvConfig>,
                              private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    ) : ISearchContentPreference , IDataStoreOwner by DataStoreOwner(
    name = envManager.getNameWithEnvPrefix("search_content_history_pref") ) {
    companion object {
        const val TAG = "SearchContentPreference"
    }
    private val shelveSearchHistoryKey = stringPreferencesKey("shelve_search_history")

    // Each book keeps its own search history under a separate key.
    private fun bookSearchHistoryKey(bookId: String) = stringPreferencesKey("search_history_$bookId")

    override suspend fun saveSearchHistory(bookId: String, data: List<String>) {
        // An empty id would map to the bare key "search_history_", so the write is dropped with a
        // warning instead.
        if (bookId.isEmpty()){
            ReaderLogger.warn(TAG, "saveSearchHistory:bookId is empty!")
            return
        }
        // The whole list is encoded and overwrites the stored value, so callers must pass the full
        // history, not just new entries.
        dataStore.edit {
            it[bookSearchHistoryKey(bookId)] = MoshiProvider.toJson(data)
        }
    }

    override suspend fun getSearchHistory(bookId: String): List<String> {
        if (bookId.isEmpty()){
            ReaderLogger.warn(TAG, "getSearchHistory:bookId is empty!")
            return arrayListOf()
        }
        // A missing key falls back to an empty string, which the next check turns into an empty
        // list.
        val value = dataStore.data.first()[bookSearchHistoryKey(bookId)]?:""
        if (value.isEmpty()){
            return arrayListOf()
        }
        // For example, "[\"a\",\"b\"]" parses to a two-element list, and a null parse result also
        // yields an empty list.
        val parsedValue = MoshiProvider.fromJson<List<String>>(value)
        return parsedValue ?: arrayListOf()
    }

    override suspend fun saveShelveSearchHistory(data: List<String>) {
        dataStore.edit {
            it[shelveSearchHistoryKey] = MoshiProvider.toJson(data)
        }
    }

    override suspend fun getShelveSearchHistory(): List<String> {
        // Follows the same snapshot-and-fallback path as getSearchHistory, but has no book id
        // check.
        val value = dataStore.data.first()[shelveSearchHistoryKey]?:""
        if (value.isEmpty()){
            return arrayListOf()
        }
        val parsedValue = MoshiProvider.fromJson<List<String>>(value)
        return parsedValue ?: arrayListOf()
    }

}
