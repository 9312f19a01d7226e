/*
 * Persists note sync state in the DataStore named by dataStoreName: a last-synced timestamp per
 * book under a key built from its bookId, and one shared JSON string held by a delegated string
 * preference. Getters turn missing values into defaults, 0 for timestamps and an empty string for
 * the JSON.
 */
package com.solviria.app.data.preference.note

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 笔记偏好设置类
 *
 * @property dataStoreName DataStore 文件名称
 * @property ioDispatcher IO 程序调度器，默认为 [Dispatchers.IO]，可通过构造函数注入
 */
class NotePreference(
  private val dataStoreName: String,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : INotePreference, IDataStoreOwner by DataStoreOwner(dataStoreName) {
  
  /**
   * 书签笔记同步时保存的 JSON 字符串
   */
  private val bookWithNoteListJsonPref by stringPreference()
  
  // 为每本书单独存储笔记最后同步时间的 key
  private fun bookNoteLatestSyncedTimeKey(bookId: String) = longPreferencesKey("book_note_latest_synced_time_$bookId")
  
  /**
   * 获取指定书籍的笔记最后同步时间
   */
  override suspend fun getBookNoteLatestSyncedTime(bookId: String): Long {
    // first() reads one snapshot of the stored preferences and stops collecting.
    val preferences = dataStore.data.first()
    // For bookId "7" the key is "book_note_latest_synced_time_7"; a missing entry gives 0.
    return preferences[bookNoteLatestSyncedTimeKey(bookId)] ?: 0L
  }
  
  /**
   * 获取书籍笔记 JSON 字符串
   */
  override suspend fun getBookWithNoteListJson(): String = withContext(ioDispatcher) {
    bookWithNoteListJsonPref.get() ?: ""
  }
  
  /**
   * 保存指定书籍的笔记最后同步时间
   */
  override suspend fun saveBookNoteLatestSyncedTime(bookId: String, timestamp: Long) {
    // Writes under the same per-book key that getBookNoteLatestSyncedTime reads.
    dataStore.edit { preferences ->
      preferences[bookNoteLatestSyncedTimeKey(bookId)] = timestamp
    }
  }
  
  /**
   * 保存笔记 JSON 字符串
   */
  override suspend fun saveBookWithNoteListJson(json: String) {
    bookWithNoteListJsonPref.set(json)
  }
}
