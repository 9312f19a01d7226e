/*
 * Imports books from a share link onto the local shelf, creates share links, and checks books for
 * sensitive content before sharing. The import fetches the share's book list and matches it to
 * native books by source file MD5. Only unmatched books go to the server. Books the server reports
 * as not previously existing are then written to the local database. The sensitive check asks the
 * server which books are compliant, then takes cover URLs from the current display book list.
 */
package com.solviria.app.data.usecase

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.rejectSuccessWithDefault
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.dto.request.share.SensitiveBookRequest
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.share.IShareRepository
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.data.model.share.ShareInfo

/**
 * 书籍分享用例
 * 分享链接、导入书籍到书架（去重）
 */
class ShareUserCase(
    private val shareRepository: IShareRepository,
    private val bookRepository: IBookRepository
) {
    /**
     * 导入分享书籍到书架
     * 1. 拉取共享列表
     * 2. 本地已有的书 → 加入排除列表
     * 3. bookshelf 中没有的 → 调用接口添加，并写入本地数据库
     * 4. 返回本地书籍ID列表（包括已存在和新加入的）
     */
    suspend operator fun invoke(
        shareId: String,
        selectedBookIds: List<String>
    ): Result<List<String>> {
        // Existing local IDs are added first, then the IDs returned by the server, so matched
        // books come before newly added ones.
        val returnBookIds = mutableListOf<String>()

        val shareBooksResult = shareRepository.getShareBooks(shareId)
        ReaderLogger.debug(TAG, "addShareBooks: shareInfoResult=$shareBooksResult")
        // If the share list can't be fetched, the import stops here and nothing is added locally.
        if (shareBooksResult !is Result.Success) {
            return shareBooksResult.rejectSuccessWithDefault(emptyList())
        }

        val nativeBookList = bookRepository.getNativeBookList()
        ReaderLogger.debug(TAG, "addShareBooks: nativeBookList=$nativeBookList")

        // If two native books share an MD5, associateBy keeps the last one.
        val localMd5Map = nativeBookList.associateBy { it.sourceFileMd5 }

        val newBookIds = mutableListOf<String>()
        val existLocalBookIds = mutableListOf<String>()

        val selectedIds = selectedBookIds.toSet()
        // Selected IDs that are not in the share are silently ignored.
        val filteredShareBooks = shareBooksResult.data.filter { it.bookId in selectedIds }

        for (item in filteredShareBooks) {
            // A shared book without an MD5 is skipped. It is neither imported nor returned.
            val md5 = item.sourceFileMd5 ?: continue
            val localBook = localMd5Map[md5]
            if (localBook == null) {
                newBookIds.add(item.bookId)
            } else {
                // The local ID is returned instead of the shared one. For example, shared "s1"
                // with MD5 "abc" matching local book "L7" yields "L7".
                existLocalBookIds.add(localBook.bookId)
            }
        }

        ReaderLogger.debug(TAG, "addShareBooks: newBookIds=$newBookIds,existLocalBookIds=$existLocalBookIds")
        returnBookIds.addAll(existLocalBookIds)

        // If this server call fails, the method still returns Success, holding only the
        // already-local IDs.
        if (newBookIds.isNotEmpty()) {
            val addShelfResult = shareRepository.addShareBooks(shareId, newBookIds)
            ReaderLogger.debug(TAG, "addShareBooks: addToShelf result=$addShelfResult")
            if (addShelfResult is Result.Success) {
                // Every returned ID goes into the result, but only entries with existed false are
                // written to the database.
                val dbBooks = addShelfResult.data.filter { !it.existed }

                returnBookIds.addAll(addShelfResult.data.map { it.bookId })
                bookRepository.addDbBooksAndSync(dbBooks)
            }
        }

        ReaderLogger.debug(TAG, "addShareBooks: returnBookIds=$returnBookIds")
        return Result.Success(returnBookIds)
    }

    /**
     * 创建分享链接
     */
    suspend fun createShare(bookIds: List<String>): Result<ShareInfo> {
        return shareRepository.createShare(bookIds)
    }

    /**
     * 分享前敏感词检测 + 封面匹配
     *
     * 1. 调用服务端检测接口（传 bookId + bookName）
     * 2. 从 bookRepository 的本地书籍列表匹配 coverUrl
     * 3. 返回 (合规列表, 不合规列表)
     */
    suspend fun sensitiveCheck(selectedBooks: List<Book>): Pair<List<ShareBook>, List<ShareBook>> {
        val requests = selectedBooks.map {
            SensitiveBookRequest(bookId = it.bookId, title = it.title)
        }
        val checkResult = shareRepository.sensitiveCheck(requests)
        if (checkResult !is Result.Success) {
            // A failed check returns two empty lists, the same as an empty selection.
            return emptyList<ShareBook>() to emptyList()
        }

        // 从 bookshelf Repository 匹配封面
        val nativeBooks = bookRepository.getAllDisplayBookListWrapperFlow().value.books
        val nativeMap = nativeBooks.associateBy { it.bookId }
        // Checked books with no matching display book are dropped from both lists.
        val matchedBooks = checkResult.data.mapNotNull { sb ->
            val native = nativeMap[sb.bookId] ?: return@mapNotNull null
            sb.copy(coverUrl = native.cover)
        }

        val compliantBooks = matchedBooks.filter { it.complianceStatus }
        val nonCompliantBooks = matchedBooks.filter { !it.complianceStatus }

        return compliantBooks to nonCompliantBooks
    }

    companion object {
        private const val TAG = "ShareUserCase"
    }
}
