/*
 * Keeps recent search texts for the traditional and AI modes in two state flows and mirrors each
 * change into search preferences as JSON. Add and delete build a new list from the current flow
 * value, publish it at once, then save it in the background on the application scope.
 * loadSearchRecordLists reads both stored JSON strings and replaces the flows' contents. UNKNOWN
 * and ADVANCE modes have no flow and are never stored.
 */
package com.solviria.app.data.repository.search.handler.record

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.search.SearchRecord
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.preference.PreferenceProvider

/**
 * 搜索记录操作处理类
 */
internal class SearchRecordHandler(
    private val applicationScope: CoroutineScope,
    private val preferenceProvider: PreferenceProvider,
) : ISearchRecordHandler {

    /**
     * Backing list for TRADITIONAL mode, newest record first; it stays empty until
     * loadSearchRecordLists or an add fills it.
     */
    private val _searchRecordListFlow = MutableStateFlow<List<SearchRecord>>(emptyList())
    override val searchRecordListFlow: StateFlow<List<SearchRecord>> =
        _searchRecordListFlow.asStateFlow()

    /**
     * AI-mode counterpart, reached only through getRecordFlow or the loader.
     */
    private val _aiSearchRecordListFlow = MutableStateFlow<List<SearchRecord>>(emptyList())
    override val aiSearchRecordListFlow: StateFlow<List<SearchRecord>> =
        _aiSearchRecordListFlow.asStateFlow()

    /**
     * 获取对应搜索模式的内存Flow
     */
    private fun getRecordFlow(searchMode: SearchMode): MutableStateFlow<List<SearchRecord>>? {
        // A null result makes add and delete return early, so UNKNOWN and ADVANCE searches are
        // never recorded.
        return when (searchMode) {
            SearchMode.TRADITIONAL -> _searchRecordListFlow
            SearchMode.AI -> _aiSearchRecordListFlow
            SearchMode.UNKNOWN, SearchMode.ADVANCE -> null
        }
    }

    /**
     * 解析JSON为记录列表
     */
    private fun parseSearchRecords(json: String): List<SearchRecord> {
        if (json.isEmpty()) return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps List<SearchRecord> in its generic superclass,
            // so the full parameterized type survives erasure and can be handed to Moshi's
            // adapter.
            val type = (object : MoshiProvider.TypeToken<List<SearchRecord>>() {}.javaClass
                .genericSuperclass as ParameterizedType).actualTypeArguments.first()
            // fromJson may return null; that, like a thrown parse error, ends in an empty list.
            MoshiProvider.getMoshi().adapter<List<SearchRecord>>(type).fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: emptyList()
    }

    /**
     * 保存记录列表到偏好设置
     */
    private suspend fun saveSearchRecords(searchMode: SearchMode, records: List<SearchRecord>) {
        val json = try {
            val type = (object : MoshiProvider.TypeToken<List<SearchRecord>>() {}.javaClass
                .genericSuperclass as ParameterizedType).actualTypeArguments.first()
            val previousIndent = ""
            MoshiProvider.getMoshi().adapter<List<SearchRecord>>(type).indent(previousIndent)
                .toJson(records)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        val prefs = preferenceProvider.getSearchPreference()
        when (searchMode) {
            SearchMode.TRADITIONAL -> prefs.saveSearchRecordJson(json)
            SearchMode.AI -> prefs.saveAiSearchRecordJson(json)
            SearchMode.UNKNOWN, SearchMode.ADVANCE -> { /* 不保存 */ }
        }
    }

    override fun addOrUpdateSearchRecordList(text: String, searchMode: SearchMode) {
        ReaderLogger.debug(TAG, "addOrUpdateSearchRecordList: text=$text, searchMode=$searchMode")
        val recordFlow = getRecordFlow(searchMode) ?: return
        val currentList = recordFlow.value
        // Matching is by exact text only, so "Kotlin" and "kotlin" are kept as separate records.
        val existingIndex = currentList.indexOfFirst { it.text == text }
        val newList = currentList.toMutableList()

        if (existingIndex > -1) {
            // The existing record object is moved rather than recreated, keeping its other fields;
            // for example [a,b,c] with text c becomes [c,a,b].
            val recordToMove = newList.removeAt(existingIndex)
            newList.add(0, recordToMove) // 移到最前
        } else {
            newList.add(0, SearchRecord(text)) // 添加到最前
        }

        // 限制最大记录数
        val finalList = if (newList.size > MAX_SEARCH_RECORD_COUNT) {
            // With 20 records, adding a new text gives 21, and the oldest one at index 20 is
            // dropped.
            newList.subList(0, MAX_SEARCH_RECORD_COUNT)
        } else {
            newList
        }

        // The flow is updated synchronously before the save, so observers see the change even if
        // persisting fails.
        recordFlow.value = finalList

        // Saving runs on the application scope, so it outlives the caller; the list saved is the
        // one just published.
        applicationScope.launch {
            saveSearchRecords(searchMode, finalList) // 保存最终结果
        }
    }

    override fun deleteSearchRecord(text: String, searchMode: SearchMode) {
        ReaderLogger.debug(TAG, "deleteSearchRecord: text=$text, searchMode=$searchMode")
        val recordFlow = getRecordFlow(searchMode) ?: return
        val currentList = recordFlow.value
        // Removes every record with this text. For an unknown text the list is equal to the old
        // one, so StateFlow emits nothing, but a save still runs.
        val newList = currentList.filter { it.text != text }

        recordFlow.value = newList

        applicationScope.launch {
            saveSearchRecords(searchMode, newList)
        }
    }

    override suspend fun loadSearchRecordLists() {
        ReaderLogger.debug(TAG, "loadSearchRecordLists")
        val prefs = preferenceProvider.getSearchPreference()

        // 加载传统搜索记录
        val traditionalJson = prefs.getSearchRecordListJson()
        // Stored data that is missing or cannot be parsed becomes an empty list, replacing
        // whatever the flow held.
        _searchRecordListFlow.value = parseSearchRecords(traditionalJson)

        // 加载AI搜索记录
        val aiJson = prefs.getAiSearchRecordListJson()
        _aiSearchRecordListFlow.value = parseSearchRecords(aiJson)
    }

    companion object {
        private const val TAG = "SearchRecordHandler"
        /**
         * This cap is applied only when adding; deleting never trims the list further.
         */
        private const val MAX_SEARCH_RECORD_COUNT = 20
    }
}
