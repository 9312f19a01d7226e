/*
 * Declares access to the search, bookmark and note preference stores, which PreferenceProviderImpl
 * names per user and environment.
 */
package app.preference

import com.solviria.app.data.preference.bookmark.IBookmarkPreference
import com.solviria.app.data.preference.note.INotePreference
import com.solviria.app.data.preference.search.ISearchPreference

interface PreferenceProvider {
    /**
     * 获取搜索用[ISearchPreference]
     */
    fun getSearchPreference(): ISearchPreference

    /**
     * 获取书签用[IBookmarkPreference]
     */
    fun getBookmarkPreference(): IBookmarkPreference

    /**
     * 获取笔记用[INotePreference]
     */
    fun getNotePreference(): INotePreference
}
