/*
 * Declares suspend save and get pairs for raw JSON strings: search records, AI search records and
 * book source info. AI search example prompts are stored per language string, each with a
 * timestamp of its last refresh.
 */
package com.solviria.app.data.preference.search

import com.solviria.app.core.preference.PreferenceMarker

interface ISearchPreference: PreferenceMarker {

    suspend fun saveAiSearchRecordJson(json: String)
    suspend fun getSearchRecordListJson(): String
    suspend fun getAiSearchRecordListJson(): String
    suspend fun saveSearchRecordJson(json: String)
    suspend fun saveBookSourceInfoJson(json: String)

    suspend fun getBookSourceInfoJson(): String
    suspend fun saveAiSearchExamplePromptsJson(language: String, json: String)
    suspend fun getRefreshAiSearchExamplePromptsTime(language: String): Long
    suspend fun saveRefreshAiSearchExamplePromptsTime(language: String, timestamp: Long)
    suspend fun getAiSearchExamplePromptsJson(language: String): String
}
