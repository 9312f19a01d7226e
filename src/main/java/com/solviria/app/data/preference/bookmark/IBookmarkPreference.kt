package com.solviria.app.data.preference.bookmark

import com.solviria.app.core.preference.PreferenceMarker

/**
 * 书签偏好设置接口
 */
interface IBookmarkPreference : PreferenceMarker {
  
  /**
   * 获取指定书籍的书签最后同步标识 ID
   *
   * @param bookId 书籍唯一标识
   * @return 最后同步标识 ID，如果不存在则返回空字符串
   */
  suspend fun getBookBookmarkLastSyncId(bookId: String): String
  
  /**
   * 保存指定书籍的书签最后同步标识 ID
   *
   * @param bookId 书籍唯一标识
   * @param syncId 同步标识 ID
   */
  suspend fun saveBookBookmarkLastSyncId(bookId: String, syncId: String)
}
