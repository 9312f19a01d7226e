/*
 * Implements the reader's book repository, mostly by passing calls through to the accessor's book
 * repository. recordSessionFile and isSessionActive share mutable session fields on the accessor.
 * recordSessionFile stores the session id, user id and file path and clears pending progress.
 * isSessionActive then checks those fields against the live session, the login and the book
 * record, publishes ReadingBookInfo and writes back pending progress. getBookId reads that
 * published state, and the bookmark communicator uses it to find the current book.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.Customization
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.mapper.toReaderBookFileType
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReadingBookInfo
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import app.log.ReaderLogger
import app.reader.service.ReaderBookRepository
import book.transfer.BookCustomization
import book.transfer.ReaderUploadProgressEvent

/**
 * 阅读侧 [ReaderBookRepository] 实现，委托 [ReaderModuleAccessor] 内的书籍仓库与阅读会话状态。
 */
class BookCommunicator(
    private val accessor: ReaderModuleAccessor
) : ReaderBookRepository {
    // 查询书籍指定语言
    override fun getBookSpecifiedLang(bookId: String) = accessor.bookRepository.getBookById(bookId)?.specifiedLang

    // 通过 customizations 接口上报书籍语音选择
    override suspend fun updateBookVoice(bookId: String, voiceId: String) {
        // The customization key "voice" is the same key that getBookVoice queries, and the entry
        // is stamped with the current wall-clock time.
        val request = CustomizationRequest(
            bookId = bookId,
            params = listOf(
                Customization(
                    key = "voice",
                    value = voiceId,
                    updatedAt = System.currentTimeMillis()
                )
            )
        )
        accessor.bookRepository.updateCustomizations(request)
    }

    // 从 customizations 接口获取书籍语音设置，失败时返回空列表
    override suspend fun getBookVoice(bookId: String): List<BookCustomization> {
        // Any result other than Success is logged and turned into an empty list, so callers see a
        // failure the same way as a book with no voice setting.
        return when (val result = accessor.bookRepository.getCustomizations(bookId, listOf("voice"))) {
            is Result.Success -> result.data.map { it.toBookCustomization() }
            else -> {
                ReaderLogger.error("ReaderModuleAccessor", "getBookVoice: failed!")
                emptyList()
            }
        }
    }

    // 阅读会话校验：确认 sessionId 与用户未变、会话对应该书且书未删除，并刷新阅读态、写回阅读与 TTS 进度。
    override fun isSessionActive(sessionId: String, bookId: String): Boolean {
        val currentSessionId = accessor.currentSessionId
        // The id must equal the one stored by the last successful recordSessionFile, so a newer
        // recorded session makes older session ids inactive.
        if (currentSessionId != sessionId) return false

        val currentUserId = accessor.currentUserId
        // The current login must match the user captured at recording time; if both are null, they
        // still count as a match.
        if (currentUserId != accessor.userRepository.loginInfoFlow.value?.userId) return false

        val session = Reader.getOnlineBookSession(sessionId)
        if (session == null) return false

        val curBookId = session.getBookIdOrEmpty()
        if (curBookId != bookId) return false

        val bookInfo = accessor.bookRepository.getBookById(bookId)
        if (bookInfo == null) return false
        if (bookInfo.isBookDeleted()) return false

        // The reading state is published only after every check passes, and the file path comes
        // from recordSessionFile.
        accessor.readingBookInfoState.value = ReadingBookInfo(
            bookId = bookInfo.bookId,
            author = bookInfo.author,
            title = bookInfo.title,
            type = bookInfo.sourceFileType.toReaderBookFileType(),
            importState = accessor.toReaderImportState(bookInfo.importState),
            bookCover = bookInfo.cover,
            isBookIdNative = bookInfo.isLocalOnlyBook,
            localFilePath = accessor.currentFilePath
        )

        // Progress values are not cleared here, so each successful check writes the same pending
        // progress again until it is replaced or recordSessionFile resets it.
        accessor.currentProgressJson?.let {
            // 断点进度写回（save）
            accessor.bookRepository.updateReadProgress(bookId, it)
        }

        accessor.currentTtsProgressJson?.let {
            // TTS 进度写回（save）
            accessor.bookRepository.updateTtsProgress(bookId, it)
        }
        return true
    }

    // 删除书籍
    override suspend fun deleteBooks(bookIds: List<String>) =
        accessor.bookRepository.deleteBooks(bookIds)

    // 删除前预检
    override suspend fun deletePreCheck(bookIds: List<String>) =
        accessor.bookRepository.deletePreCheck(bookIds)

    // 书籍文件是否已确认
    override fun isBookDownloaded(bookId: String): Boolean {
        val book = accessor.bookRepository.getBookById(bookId)
        // An unknown book id gives false.
        return book?.isBookFileConfirmed ?: false
    }

    // 手动触发书籍列表同步
    override fun syncBookList() = accessor.bookRepository.manualSyncBookList()

    // 书籍是否需要上传
    override suspend fun isNeedUpload(bookId: String): Boolean {
        return accessor.bookRepository.isNeedUpload(bookId)
    }

    // 获取当前阅读中的书籍 ID：直接取阅读模块状态中的 bookId。
    override fun getBookId() = accessor.readingBookInfoState.value?.bookId

    // 读取搜索框历史关键词：按书 ID 读取历史。
    override suspend fun getSearchContentHistory(bookId: String): List<String> =
        accessor.bookRepository.getSearchContentHistory(bookId)

    override fun getUploadProgressEventFlow(): SharedFlow<ReaderUploadProgressEvent> =
        accessor.uploadProgressFlow

    // 观察当前阅读书籍状态
    override fun observeReaderState(): StateFlow<ReadingBookInfo?> =
        accessor.readingBookInfoState

    // 阅读会话启动时记录 sessionId、用户 ID 与本地文件路径，并清空待写回的进度。
    override fun recordSessionFile(sessionId: String, bookId: String?, filePath: String?) {
        // Recording is ignored unless the session exists and its book id matches the given bookId;
        // in that case all earlier session fields stay as they were.
        val session = Reader.getOnlineBookSession(sessionId)
        if (session == null) return
        val curBookId = session.getBookIdOrEmpty()
        if (curBookId != bookId) return

        accessor.currentSessionId = sessionId
        accessor.currentUserId = accessor.userRepository.loginInfoFlow.value?.userId
        // Pending progress is cleared so that progress from the previous session is not written
        // under this book by isSessionActive.
        accessor.currentProgressJson = null
        accessor.currentTtsProgressJson = null
        accessor.currentFilePath = filePath.orEmpty()
        if (bookId == null) {
            accessor.readingBookInfoState.value = null
        }
    }

    // 是否为示例书
    override fun isExampleBook(bookId: String): Boolean = accessor.bookRepository.isExampleBook(bookId)

    // 更新书籍展示信息：修改书名与作者。
    override suspend fun updateBookInfo(bookId: String, newBookTitle: String, newAuthor: String) =
        accessor.bookRepository.renameBook(bookId, newBookTitle, newAuthor)

    // 保存搜索框历史关键词：按书 ID 持久化搜索历史。
    override suspend fun saveSearchContentHistory(bookId: String, data: List<String>) =
        accessor.bookRepository.saveSearchContentHistory(bookId, data)

    override fun uploadBookIfNeeded(localFilePath: String) = accessor.bookRepository.uploadBookIfNeeded(localFilePath)

    // The shelf's copy of the book list is stale once a converted file replaces a book: fetch it again.
    override fun clearCache() = syncBookList()
}
