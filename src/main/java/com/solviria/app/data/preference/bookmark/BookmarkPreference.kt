/*
 * Keeps one bookmark sync ID string per book in the DataStore named by dataStoreName, which the
 * DataStoreOwner delegate supplies as dataStore. Reads and writes both run on ioDispatcher and use
 * the same per-book key, so a save followed by a get for that book returns the saved ID.
 */
package com.solviria.app.data.preference.bookmark

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 书签偏好设置类，使用 DataStore 实现
 * 
 * 为每本书单独存储同步标识 ID
 *
 * @property dataStoreName DataStore 文件名称
 * @property ioDispatcher IO 程序调度器，默认为 [Dispatchers.IO]
 */
class BookmarkPreference(
  private val dataStoreName: String,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IBookmarkPreference, IDataStoreOwner by DataStoreOwner(dataStoreName) {
  
  // 为每本书单独存储同步标识 ID 的 key
  fun bookBookmarkLastSyncIdKey(bookId: String) = stringPreferencesKey("book_bookmark_last_sync_id_$bookId")
  
  /**
   * 获取指定书籍的书签最后同步标识 ID
   */
  override suspend fun getBookBookmarkLastSyncId(bookId: String): String = withContext(ioDispatcher) {
    // first() takes only the current snapshot of the data flow and stops collecting, so the call
    // returns once.
    val preferences = dataStore.data.first()
    // For bookId "7" the key is "book_bookmark_last_sync_id_7"; a book never saved gives an empty
    // string.
    preferences[bookBookmarkLastSyncIdKey(bookId)] ?: ""
  }
  
  /**
   * 保存指定书籍的书签最后同步标识 ID
   */
  override suspend fun saveBookBookmarkLastSyncId(bookId: String, syncId: String) {
    withContext(ioDispatcher) {
      dataStore.edit { preferences ->
        preferences[bookBookmarkLastSyncIdKey(bookId)] = syncId
      }
    }
  }
}
