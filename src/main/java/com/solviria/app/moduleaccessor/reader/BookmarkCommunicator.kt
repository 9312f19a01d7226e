/*
 * Implements the reader's bookmark repository on top of the accessor's bookmark repository. Sync,
 * refresh and add look up the current book through bookCommunicator.getBookId, which depends on a
 * session that isSessionActive has already published. When that id is null or empty, these calls
 * only log an error and return, without raising anything.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.mapper.toBookmark
import com.solviria.app.data.repository.bookmark.BookmarkRepository
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkDraft
import kotlinx.coroutines.flow.SharedFlow
import app.log.ReaderLogger
import app.reader.service.ReaderBookmarkRepository

/**
 * 阅读侧 [ReaderBookmarkRepository] 实现，按当前阅读书籍委托 [ReaderModuleAccessor] 内的书签仓库。
 */
class BookmarkCommunicator(
    private val accessor: ReaderModuleAccessor,
    private val bookCommunicator: BookCommunicator
) : ReaderBookmarkRepository {
    // 同步书签：按当前书与书籍类型同步书签列表。
    override fun syncBookmarkList(bookType: String) {
        val bookId = bookCommunicator.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error("ReaderModuleAccessor", "syncBookmarkList: bookId is null or empty")
            return
        }

        accessor.bookmarkRepository.syncBookmarkList(bookId, bookType)
    }

    // 书签列表流：向阅读模块暴露 ReaderBookmark 列表。
    override val bookmarksFlow: SharedFlow<List<ReaderBookmark>>
        get() = accessor.bookmarkListFlow

    // 刷新书签列表：按当前 bookId 加载本地书签列表。
    override fun refreshBookmarks() {
        val bookId = bookCommunicator.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error("ReaderModuleAccessor", "loadLocalBookmarkList: bookId is null or empty")
            return
        }

        accessor.bookmarkRepository.loadLocalBookmarkList(bookId)
    }

    // 添加书签：将 ReaderBookmarkDraft 补上当前 bookId、草稿 bookmarkId 与当前时间戳后保存。
    override fun addBookmark(bookmark: ReaderBookmarkDraft) {
        val bookId = bookCommunicator.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error("ReaderModuleAccessor", "addBookmark: bookId is null or empty")
            return
        }

        // Any bookId already on the draft is replaced by the current book's id.
        val bookmarkDraft = bookmark.copy(bookId = bookId)
        // A fresh draft id comes from BookmarkRepository, and the operation time comes from the
        // accessor's clock provider, converted to Long.
        val bookmarkInfo = bookmarkDraft.toBookmark(
            id = BookmarkRepository.createDraftBookmarkId(),
            clientOperationTime = accessor.currentTimeMillisProvider().toLong()
        )
        accessor.bookmarkRepository.addBookmark(bookmarkInfo)
    }

    // 删除书签：按 ReaderBookmark 转 Bookmark 后删除。
    override fun deleteBookmarks(bookmarks: List<ReaderBookmark>) {
        // Deletion does not check for a current book and relies only on each bookmark's own data.
        accessor.bookmarkRepository.deleteBookmarks(bookmarks.map { it.toBookmark() })
    }
}
