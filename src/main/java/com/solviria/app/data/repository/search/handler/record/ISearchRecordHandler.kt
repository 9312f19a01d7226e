/*
 * Declares the contract for remembered search texts: two observable lists, one per supported
 * search mode, plus calls to add or promote, remove, and reload them from storage.
 */
package com.solviria.app.data.repository.search.handler.record

import com.solviria.app.data.model.domain.search.SearchRecord
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import kotlinx.coroutines.flow.StateFlow

internal interface ISearchRecordHandler {
    val searchRecordListFlow: StateFlow<List<SearchRecord>>
    val aiSearchRecordListFlow: StateFlow<List<SearchRecord>>

    fun addOrUpdateSearchRecordList(text: String, searchMode: SearchMode)
    fun deleteSearchRecord(text: String, searchMode: SearchMode)
    suspend fun loadSearchRecordLists()
}
