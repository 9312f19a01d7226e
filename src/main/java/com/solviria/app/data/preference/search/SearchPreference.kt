/*
 * Keeps search history, AI search history and book source info as JSON strings, plus per-language
 * AI example prompts and their refresh time, in a named preferences DataStore. The three JSON
 * strings use property delegates from the DataStore owner, and their getters read on the IO
 * dispatcher. Per-language values use keys built from the language string. Missing values read
 * back as an empty string or 0L.
 */
package com.solviria.app.data.preference.search

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * dataStoreName is passed to DataStoreOwner, which supplies the dataStore and the preference
 * delegates used below.
 */
class SearchPreference(
    private val dataStoreName: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : IDataStoreOwner by DataStoreOwner(dataStoreName), ISearchPreference {

    private val searchRecordListJsonPref by stringPreference()
    private val aiSearchRecordListJsonPref by stringPreference()
    private val bookSourceInfoJsonPref by stringPreference()

    override suspend fun getSearchRecordListJson(): String =
        withContext(ioDispatcher) {
            // An absent value yields "", so callers must treat an empty string as nothing saved.
            searchRecordListJsonPref.get() ?: ""
        }

    override suspend fun saveSearchRecordJson(json: String) {
        searchRecordListJsonPref.set(json)
    }

    override suspend fun getAiSearchRecordListJson(): String =
        withContext(ioDispatcher) {
            aiSearchRecordListJsonPref.get() ?: ""
        }

    override suspend fun saveAiSearchRecordJson(json: String) {
        aiSearchRecordListJsonPref.set(json)
    }

    override suspend fun getBookSourceInfoJson(): String =
        withContext(ioDispatcher) {
            bookSourceInfoJsonPref.get() ?: ""
        }

    override suspend fun saveBookSourceInfoJson(json: String) {
        bookSourceInfoJsonPref.set(json)
    }

    /**
     * The language is appended to the key name, so "en" gives aiSearchExamplePrompts_en. Each
     * language keeps its own prompts, and save and read must pass the same language string.
     */
    private fun getAiSearchExamplePromptsKey(language: String) =
        stringPreferencesKey("aiSearchExamplePrompts_$language")

    private fun getRefreshAiSearchExamplePromptsTimeKey(language: String) =
        longPreferencesKey("refreshAiSearchExamplePromptsTime_$language")

    /**
     * first() takes the current snapshot once rather than observing later changes.
     */
    override suspend fun getAiSearchExamplePromptsJson(language: String): String =
        dataStore.data.map {
            it[getAiSearchExamplePromptsKey(language)] ?: ""
        }.first()


    override suspend fun saveAiSearchExamplePromptsJson(language: String, json: String) {
        dataStore.edit {
            it[getAiSearchExamplePromptsKey(language)] = json
        }
    }

    override suspend fun getRefreshAiSearchExamplePromptsTime(language: String): Long =
        dataStore.data.map {
            // 0L means no refresh time has been saved for this language.
            it[getRefreshAiSearchExamplePromptsTimeKey(language)] ?: 0L
        }.first()

    override suspend fun saveRefreshAiSearchExamplePromptsTime(
        language: String,
        timestamp: Long,
    ) {
        // Any value already stored under this language's key is replaced.
        dataStore.edit {
            it[getRefreshAiSearchExamplePromptsTimeKey(language)] = timestamp
        }
    }
}
