/*
 * Declares suspend save and get pairs for lists of search-history strings: one list per book id,
 * plus a single shelve list.
 */
package com.solviria.app.data.preference.searchcontent

interface ISearchContentPreference {

    suspend fun saveSearchHistory(bookId: String,data: List<String>)

    suspend fun getSearchHistory(bookId: String): List<String>

    suspend fun saveShelveSearchHistory(data: List<String>)

    suspend fun getShelveSearchHistory(): List<String>

}
