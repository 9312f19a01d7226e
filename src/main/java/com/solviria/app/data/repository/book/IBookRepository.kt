/*
 * Declares the bookshelf repository contract. Suspend functions perform one-shot queries and
 * changes, most reporting success through Result. Getters return SharedFlow, StateFlow or Flow
 * streams for book list changes, upload and import progress, and third-party download state.
 * Imports are described by ImportBookParams, whose two factories take the cover size limit from
 * the screen size. Group operations are reached through the libraryGroupRepository property.
 */
package com.solviria.app.data.repository.book

import android.content.Context
import android.net.Uri
import android.util.Size
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanShelfSnapshot
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.FileChecksum
import com.solviria.app.core.utils.UriMetadata
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.model.domain.book.importing.BatchImportProgressEvent
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.data.model.book.BookSource
import display.ScreenSize
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface IBookRepository {

    fun syncAllGroupList()

    suspend fun getShelveSearchHistory(): List<String>

    suspend fun saveShelveSearchHistory(data: List<String>)

    fun manualSyncBookList()

    fun getBookIdChangeFlow(): SharedFlow<Pair<String, String>>

    fun refreshDisplayBookList()

    fun getUpdateBookFlow(): SharedFlow<Book>

    /**
     * Unlike getUploadProgressEventFlow, which hands out one shared stream, this returns its own
     * Flow of batch progress events for the two lists passed in.
     */
    fun uploadBooksBatch(
        localBooks: List<Book>,
        uploadBooks: List<Book>
    ): Flow<BatchImportProgressEvent>

    fun getUploadProgressEventFlow(): SharedFlow<UploadProgressEvent>

    fun getImportPrepareProcessDataFlow(): SharedFlow<ImportPrepareProcessData>

    suspend fun queryRecommendCover(bookId: String): Result<RecommendCover>

    suspend fun selectCover(
        bookId: String,
        coverSource: String,
        candidateId: String?
    ): Result<Book>

    suspend fun uploadCustomCover(bookId: String, coverUri: Uri): Result<Book>

    suspend fun getCustomizations(
        bookId: String,
        keyList: List<String>
    ): Result<List<CustomizationDTO>>

    suspend fun updateCustomizations(request: CustomizationRequest): Result<Any>

    /**
     * 本地导入书籍
     *
     * @param paramsList 导入书籍的参数列表
     * @param emitStateByEach 是否逐本发送导入状态
     */
    fun importBooks(
        context: Context,
        paramsList: List<ImportBookParams>,
        emitStateByEach: Boolean = true,
    )

    /**
     * ImportBookParams
     *
     * 导入书籍的参数
     *
     * @property bookSource 书籍来源
     * @property uri 书籍uri
     * @property coverMaxSize 书籍封面最大尺寸
     * @property title 书名
     * @property author 作者
     * @property cover 封面
     * @property thirdPartyBookUrlMd5 第三方书籍url的md5
     * @property prefetchedMetadata 已知的 UriMetadata
     */
    data class ImportBookParams(
        val bookSource: BookSource,
        val uri: Uri,
        val coverMaxSize: Size,
        val title: String? = null,
        val author: String? = null,
        val cover: String? = null,
        val thirdPartyBookUrlMd5: String? = null,
        val prefetchedMetadata: UriMetadata? = null,
    ) {
        // Both factories fill coverMaxSize from ScreenSize for the given context, so callers never
        // pass a size themselves.
        companion object {
            /**
             * Sets bookSource to UserImport and leaves author, cover and thirdPartyBookUrlMd5
             * null. If ScreenSize reports a width of 1080 and a height of 2400, coverMaxSize
             * becomes Size(1080, 2400). Passing prefetchedMetadata carries an already read
             * UriMetadata along with the request.
             */
            fun createUserImportParams(
                context: Context,
                uri: Uri,
                prefetchedMetadata: UriMetadata? = null,
                title: String? = null,
            ): ImportBookParams = ImportBookParams(
                bookSource = BookSource.UserImport,
                uri = uri,
                coverMaxSize = Size(ScreenSize.width(context), ScreenSize.height(context)),
                title = title,
                prefetchedMetadata = prefetchedMetadata,
            )

            /**
             * The uri is built with Uri.fromFile from the local filePath. thirdPartyBookUrlMd5 is
             * computed by FileChecksum.stringMd5 over the downloadUrl string, not over the file
             * contents, so two downloads from the same URL get the same value whatever path they
             * were saved to. prefetchedMetadata stays null.
             */
            fun createThirdPartyParams(
                context: Context,
                thirdPartySource: BookSource.ThirdPartySource,
                filePath: String,
                downloadUrl: String,
                title: String?,
                author: String?,
                cover: String?,
            ): ImportBookParams = ImportBookParams(
                bookSource = thirdPartySource,
                uri = Uri.fromFile(File(filePath)),
                coverMaxSize = Size(
                    ScreenSize.width(context),
                    ScreenSize.height(context)
                ),
                title = title,
                author = author,
                cover = cover,
                thirdPartyBookUrlMd5 = with(FileChecksum) { downloadUrl.stringMd5() },
            )
        }
    }

    /**
     * Input for downloadThirdPartyBook. Unlike ImportBookParams, every field here is non-null.
     */
    data class ThirdPartyBookDownloadParams(
        val key: ThirdPartyBookKey,
        val bookTitle: String,
        val author: String,
        val cover: String,
        val bookFileType: BookFileType,
        val thirdPartySource: BookSource.ThirdPartySource,
    )

    /**
     * Observable form of the display list; getAllDisplayBookList returns a plain List without
     * suspending.
     */
    fun getAllDisplayBookListWrapperFlow(): StateFlow<BookListWrapper>

    fun getAllDisplayBookList(): List<Book>

    suspend fun getNativeBookList(): List<Book>

    /**
     * The four lookups below return null when no book matches, so callers must handle a missing
     * book.
     */
    fun getBookById(bookId: String): Book?

    fun getBookByS3Id(s3Id: String): Book?

    fun getBookByThirdPartyBookKey(key: ThirdPartyBookKey): Book?

    fun getBookBySourcePdbId(sourcePdbId: String): Book?

    // 添加书籍到数据库并请求同步
    suspend fun addDbBooksAndSync(bookList: List<Book>)

    // 检查书籍是否转换成功
    suspend fun checkBookIsPublication(bookId: String): Result<Book>

    // 检测文件类型是否支持
    suspend fun checkSupportedFileType(uri: Uri): Boolean

    // 检测文件类型是否支持（已知 metadata）
    suspend fun checkSupportedFileType(metadata: UriMetadata): Boolean

    /**
     * Returns two lists as a Pair for the given books.
     */
    suspend fun getPartitionBooks(books: List<Book>): Pair<List<Book>, List<Book>>

    suspend fun getBooksMapByIds(bookIds: List<String>): Map<String, Book>

    // 检测 URI 是否已经被导入过
    suspend fun existsBookBeenImported(uriMd5: String): Boolean

    /**
     * Takes the whole Book, while retry and downloadBook take only a bookId.
     */
    suspend fun retryWhenBookConvertFailed(book: Book)

    // 将联网书籍加入书架，latestSnapshot 默认返回传入的 snapshot
    suspend fun addOnlineSourceBookToBookshelf(
        snapshot: RaldeVanShelfSnapshot,
        latestSnapshot: () -> RaldeVanShelfSnapshot = { snapshot },
    ): Result<Book>

    /**
     * Like addOnlineSourceBookToBookshelf and addOpenLibraryBookToBookshelf, this returns a Result
     * that carries the shelf Book.
     */
    suspend fun addClassicLibraryBookToBookshelf(bookInfo: RecommendBookInfo): Result<Book>

    suspend fun addOpenLibraryBookToBookshelf(s3Id: String): Result<Book>

    fun getOpenLibraryBookMap(): Map<String, Book>

    // 更新联网书籍的目录
    fun updateOnlineSourceBookToc(bookId: String, chapters: List<RaldeVanChapter>)

    /**
     * Null when the shelf has no book for the given bookSourceId.
     */
    fun findOnlineBookInBookshelf(bookSourceId: String): Book?

    // 判断 bookId 是否为示例书
    fun isExampleBook(bookId: String): Boolean

    // 第三方直链下载
    fun downloadThirdPartyBook(context: Context, params: ThirdPartyBookDownloadParams)

    /**
     * Each emission pairs a ThirdPartyBookKey with a state. getThirdPartyBookDownloadState returns
     * one key's state, or null.
     */
    fun getThirdPartyBookDownloadStateFlow(): SharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>

    fun getThirdPartyBookDownloadState(key: ThirdPartyBookKey): ThirdPartyBookDownloadState?

    // 取消所有正在下载的第三方直链书籍
    fun cancelAllThirdPartyBookDownloads()

    suspend fun saveSearchContentHistory(bookId: String, data: List<String>)

    suspend fun getSearchContentHistory(bookId: String): List<String>

    /**
     * Entry point for group operations.
     */
    val libraryGroupRepository: ILibraryGroupRepository

    /**
     * Null when no cached content is found. saveOnlineSourceBookChapter stores content under the
     * same bookId and chapterUrl pair.
     */
    suspend fun getOnlineSourceBookCachedChapter(bookId: String, chapterUrl: String): RaldeVanChapterContent?

    fun saveOnlineSourceBookChapter(
        bookId: String,
        chapterUrl: String,
        title: String,
        content: RaldeVanChapterContent,
    )

    /**
     * Null when metadata is unavailable. A non-null result can be passed to
     * checkSupportedFileType(metadata) or to ImportBookParams.prefetchedMetadata.
     */
    suspend fun getUriMetadata(uri: Uri): UriMetadata?

    interface ICommunicator {
        // Callbacks declared for the repository to call. Only onBookBusinessSyncReady suspends.
        fun isNotMemberLogin(): Boolean
        fun onBookListLoaded()
        suspend fun onBookBusinessSyncReady(bookId: String)
    }

    suspend fun pinBook(
        bookList: List<Book>
    ): Result<Any>

    suspend fun markBooksMetadataSynced(bookIds: List<String>)

    fun updateReadProgress(bookId: String, locatorJsonString: String)

    fun updateTtsProgress(bookId: String, ttsLocatorJson: String)

    /**
     * moveBooksToGroupInDb takes the same arguments but returns nothing. Both accept null entries
     * in bookIds and a null targetGroupId.
     */
    suspend fun moveBooksToGroup(
        bookIds: List<String?>,
        targetGroupId: Int?
    ): Result<Any>

    suspend fun moveBooksToGroupInDb(
        bookIds: List<String?>,
        targetGroupId: Int?
    )

    fun retry(bookId: String)

    fun downloadBook(bookId: String)

    /**
     * specifiedLang defaults to null, so it is optional for callers.
     */
    suspend fun renameBook(
        bookId: String,
        newBookTitle: String,
        newAuthor: String,
        specifiedLang: String? = null
    ): Result<Any>

    suspend fun isNeedUpload(bookId: String): Boolean

    /**
     * Not a suspend function, yet it returns a Result. It takes a local file path rather than a
     * bookId.
     */
    fun uploadBookIfNeeded(localFilePath: String): Result<Unit>

    /**
     * On success, returns two ShareBook lists for the given ids.
     */
    suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>>

    suspend fun deleteBooks(bookIds: List<String>): Result<Boolean>

    /**
     * Returns a nullable String.
     */
    suspend fun saveTextAsBook(text: String): String?
}
