package com.solviria.app.data.preference.note

import com.solviria.app.core.preference.PreferenceMarker

/**
 * 笔记偏好设置接口
 */
interface INotePreference : PreferenceMarker {
  
  /**
   * 获取指定书籍的笔记最后同步时间
   *
   * @param bookId 书籍唯一标识
   * @return 最后同步时间，如果不存在则返回 0
   */
  suspend fun getBookNoteLatestSyncedTime(bookId: String): Long
  
  /**
   * 保存指定书籍的笔记最后同步时间
   *
   * @param bookId 书籍唯一标识
   * @param timestamp 时间戳
   */
  suspend fun saveBookNoteLatestSyncedTime(bookId: String, timestamp: Long)
  
  /**
   * 获取书签笔记同步时保存的 JSON 字符串
   *
   * @return JSON 字符串，如果不存在则返回空字符串
   */
  suspend fun getBookWithNoteListJson(): String
  
  /**
   * 保存书签笔记同步时保存的 JSON 字符串
   *
   * @param json JSON 字符串
   */
  suspend fun saveBookWithNoteListJson(json: String)
}
