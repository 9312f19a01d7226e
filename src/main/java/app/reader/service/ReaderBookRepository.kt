package app.reader.service

import book.transfer.BookCustomization
import book.transfer.ReaderUploadProgressEvent
import com.solviria.app.core.model.Result
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.data.model.share.ShareBook
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's book shelf as the reader sees it: the book being read, its voice, upload and search history. */
interface ReaderBookRepository {
    fun getBookSpecifiedLang(bookId: String): String?

    suspend fun updateBookVoice(bookId: String, voiceId: String)

    suspend fun getBookVoice(bookId: String): List<BookCustomization>

    /** True when [sessionId] is still the open reading session of [bookId] for the same user. */
    fun isSessionActive(sessionId: String, bookId: String): Boolean

    suspend fun deleteBooks(bookIds: List<String>): Result<Boolean>

    suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>>

    fun isBookDownloaded(bookId: String): Boolean

    fun syncBookList()

    /** Drops what the shelf holds of a book whose file was just replaced (its converted EPUB). */
    fun clearCache()

    suspend fun isNeedUpload(bookId: String): Boolean

    /** The id of the book being read, or null when none is open. */
    fun getBookId(): String?

    suspend fun getSearchContentHistory(bookId: String): List<String>

    fun getUploadProgressEventFlow(): SharedFlow<ReaderUploadProgressEvent>

    fun observeReaderState(): StateFlow<ReadingBookInfo?>

    fun recordSessionFile(sessionId: String, bookId: String?, filePath: String?)

    fun isExampleBook(bookId: String): Boolean

    suspend fun updateBookInfo(bookId: String, newBookTitle: String, newAuthor: String): Result<Any>

    suspend fun saveSearchContentHistory(bookId: String, data: List<String>)

    fun uploadBookIfNeeded(localFilePath: String): Result<Unit>
}
