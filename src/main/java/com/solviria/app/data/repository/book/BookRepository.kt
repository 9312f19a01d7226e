/*
 * Holds the shelf in a mutex-guarded map of books by id, filled from example-book preferences and
 * the current user database, and republishes a sorted list with a higher version after every
 * write, which most lookups read without locking. Server lists from the sync handler pass through
 * mergeServerBooks; the outcome is written back to the database and reported as id changes and
 * sync-ready callbacks. Imports prepare and store a local book first, then upload in a separate
 * coroutine whose steps updateBook mirrors onto that book. Edits that touch server books call the
 * server before changing anything locally.
 */
package com.solviria.app.data.repository.book

import android.content.Context
import android.net.Uri
import app.log.ReaderLogger
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanShelfSnapshot
import app.storage.CacheDirectories
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.core.utils.UriMetadata
import com.solviria.app.data.datasource.local.book.db.BookDbDataSource
import com.solviria.app.data.datasource.local.book.example.ExampleBookDataSource
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApi
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.BookListWrapper
import com.solviria.app.data.model.domain.book.OnlineBookParseRules
import com.solviria.app.data.model.domain.book.OnlineBookSourceMetadata
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.BatchImportProgressEvent
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.CustomizationRequest
import com.solviria.app.data.model.dto.request.PinBookRequest
import com.solviria.app.data.model.dto.request.QueryRecommendCoverRequest
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.dto.response.CustomizationDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.model.mapper.toBookEntity
import com.solviria.app.data.model.mapper.toBookPref
import com.solviria.app.data.preference.searchcontent.ISearchContentPreference
import com.solviria.app.data.repository.book.handler.importing.IBookImportHandler
import com.solviria.app.data.repository.book.handler.progress.IReadingProgressSyncHandler
import com.solviria.app.data.repository.book.handler.progress.ReadingProgress
import com.solviria.app.data.repository.book.handler.sync.IBookSyncHandler
import com.solviria.app.data.repository.book.text.TextImportRules
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.data.db.entity.RaldeVanChapterCacheEntity
import com.solviria.data.db.entity.RaldeVanStateEntity
import com.solviria.data.db.entity.RaldeVanTocEntryEntity
import com.solviria.data.db.manager.GuestDataMigrator
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The bookshelf: example books (preferences), the user's books (database of the current user) and,
 * for members, the server's list. Every change goes to the store first and is then published on
 * [getAllDisplayBookListWrapperFlow] with a new version; single-book changes also go out on
 * [getUpdateBookFlow].
 *
 * Guests (see [IBookRepository.ICommunicator.isNotMemberLogin]) never reach the server: their
 * books stay local until the guest data is merged into an account.
 */
class BookRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val bookDbDataSource: BookDbDataSource,
    private val exampleBookDataSource: ExampleBookDataSource,
    private val bookApiDataSource: BookApi,
    private val bookFileDataSource: BookFileDataSource,
    private val searchContentPreference: ISearchContentPreference,
    override val libraryGroupRepository: ILibraryGroupRepository,
    private val appDBManager: GuestDataMigrator,
    private val downloader: IDownloader,
    private val appDirectoryManager: CacheDirectories,
    private val communicator: IBookRepository.ICommunicator,
    handlers: (IBookRepositoryDelegate) -> Handlers,
    private val currentTimeMillisProvider: () -> Long = System::currentTimeMillis,
) : IBookRepository, IBookRepositoryDelegate {

    /** The import, sync and progress handlers, built with this repository as their delegate. */
    class Handlers(
        val importHandler: IBookImportHandler,
        val syncHandler: IBookSyncHandler,
        val progressSyncHandler: IReadingProgressSyncHandler,
    )

    /**
     * Runs while the object is still being built: the fields declared below (mutex, books, the
     * flows) are not set yet, so the handler factory and the handler constructors must not call
     * back into this repository.
     */
    private val handlerSet = handlers(this)
    private val importHandler = handlerSet.importHandler
    private val syncHandler = handlerSet.syncHandler
    private val progressSyncHandler = handlerSet.progressSyncHandler

    /**
     * Guards every write to books together with the publish that follows it; the snapshot lookups
     * read the published list instead and never take it.
     */
    private val mutex = Mutex()

    /** All books by id, deleted ones excluded; guarded by [mutex] for writers. */
    private val books = LinkedHashMap<String, Book>()

    /**
     * Starts empty; publishLocked replaces it under the mutex with a freshly sorted list whose
     * version is the previous version plus one.
     */
    private val _allDisplayBookListWrapperFlow = MutableStateFlow(BookListWrapper(emptyList()))
    /**
     * Carries old id to new id when a merge adopts the server copy of a pending local book; with
     * no replay, a collector that subscribes later misses earlier pairs, and with no collector at
     * all the emit drops the pair.
     */
    private val _bookIdChangeFlow = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)
    /**
     * Emits each book written through addOrUpdateBook, updateBook or addDbBooksAndSync; books
     * changed by a server-list merge are not emitted here, only published on the list flow.
     */
    private val _updateBookFlow = MutableSharedFlow<Book>(extraBufferCapacity = 64)
    private val _importPrepareProcessDataFlow = MutableSharedFlow<ImportPrepareProcessData>(extraBufferCapacity = 64)
    private val _thirdPartyDownloadStateFlow =
        MutableSharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>>(extraBufferCapacity = 64)
    /**
     * Last state per third-party key, kept so getThirdPartyBookDownloadState and the duplicate
     * check in downloadThirdPartyBook can answer without collecting the flow; entries are only
     * overwritten, never removed.
     */
    private val thirdPartyDownloadStates = ConcurrentHashMap<ThirdPartyBookKey, ThirdPartyBookDownloadState>()

    /** The user database the shelf was last read from. */
    @Volatile
    private var loadedDatabase: Any? = null

    /**
     * Two independent coroutines: the first merges every list the sync handler publishes, the
     * second fills the shelf from the local stores and then asks for a server sync.
     */
    init {
        applicationScope.launch {
            syncHandler.syncBookListFlow.collect { serverBooks -> onServerBookList(serverBooks) }
        }
        applicationScope.launch {
            // Local books load before the sync request, so the merge of that request's server list
            // sees pending and local-only books instead of an empty map.
            loadLocalBooks()
            manualSyncBookList()
        }
    }

    // ---------------------------------------------------------------- list and lookups

    override fun getAllDisplayBookListWrapperFlow(): StateFlow<BookListWrapper> =
        _allDisplayBookListWrapperFlow.asStateFlow()

    /**
     * Reads the last published list without the mutex; while a write is running it still shows the
     * list from before that write.
     */
    override fun getAllDisplayBookList(): List<Book> = _allDisplayBookListWrapperFlow.value.books

    /**
     * Example books are excluded; reading under the lock means the result never mixes two writes.
     */
    override suspend fun getNativeBookList(): List<Book> =
        mutex.withLock { books.values.filter { !it.isExampleBook() } }

    /**
     * Linear scan of the published list; null for an id that is not on the shelf.
     */
    override fun getBookById(bookId: String): Book? = snapshot().firstOrNull { it.bookId == bookId }

    /**
     * The isNotEmpty guard on the book side means an empty s3Id argument never matches a book that
     * lacks one; the md5 and sourcePdbId lookups below use the same guard.
     */
    override fun getBookByS3Id(s3Id: String): Book? =
        snapshot().firstOrNull { it.s3Id.isNotEmpty() && it.s3Id == s3Id }

    override fun getBookByThirdPartyBookKey(key: ThirdPartyBookKey): Book? {
        val md5 = key.thirdPartyBookUrlMd5
        return snapshot().firstOrNull { it.thirdPartyBookUrlMd5.isNotEmpty() && it.thirdPartyBookUrlMd5 == md5 }
    }

    override fun getBookBySourcePdbId(sourcePdbId: String): Book? =
        snapshot().firstOrNull { !it.sourcePdbId.isNullOrEmpty() && it.sourcePdbId == sourcePdbId }

    /**
     * Only books with an s3Id; when two books share one, associateBy keeps the later one in
     * display order.
     */
    override fun getOpenLibraryBookMap(): Map<String, Book> =
        snapshot().filter { it.s3Id.isNotEmpty() }.associateBy { it.s3Id }

    /**
     * Ids not on the shelf are skipped, and a repeated id yields a single entry.
     */
    override suspend fun getBooksMapByIds(bookIds: List<String>): Map<String, Book> =
        mutex.withLock { bookIds.mapNotNull { books[it] }.associateBy { it.bookId } }

    /**
     * Matches an id held either in the book's OnlineSource or in its online-source metadata.
     */
    override fun findOnlineBookInBookshelf(bookSourceId: String): Book? = snapshot().firstOrNull {
        (it.bookSource as? BookSource.OnlineSource)?.bookSourceId == bookSourceId ||
            it.onlineSourceMetadata?.bookSourceId == bookSourceId
    }

    /**
     * False for an id that is not on the shelf.
     */
    override fun isExampleBook(bookId: String): Boolean = getBookById(bookId)?.isExampleBook() == true

    override fun getBookIdChangeFlow(): SharedFlow<Pair<String, String>> = _bookIdChangeFlow.asSharedFlow()

    override fun getUpdateBookFlow(): SharedFlow<Book> = _updateBookFlow.asSharedFlow()

    /**
     * Comes straight from the import handler; this repository adds nothing to it.
     */
    override fun getUploadProgressEventFlow(): SharedFlow<UploadProgressEvent> = importHandler.uploadProgressEventFlow

    override fun getImportPrepareProcessDataFlow(): SharedFlow<ImportPrepareProcessData> =
        _importPrepareProcessDataFlow.asSharedFlow()

    /** First: books whose file must still go to the server; second: books the server already holds. */
    override suspend fun getPartitionBooks(books: List<Book>): Pair<List<Book>, List<Book>> =
        books.partition { it.needsFileUpload() }

    /**
     * An empty md5 counts as never imported. The in-memory check runs first; the database is asked
     * only when no loaded book matches.
     */
    override suspend fun existsBookBeenImported(uriMd5: String): Boolean {
        if (uriMd5.isEmpty()) return false
        val inMemory = mutex.withLock { books.values.any { it.sourceFileMd5 == uriMd5 && !it.isBookDeleted() } }
        return inMemory || bookDbDataSource.existsAvailableBookBySourceFileMd5(uriMd5)
    }

    // ---------------------------------------------------------------- loading and sync

    override fun refreshDisplayBookList() {
        // Same sequence as the second coroutine in init: reload the local stores, then request a
        // server sync.
        applicationScope.launch {
            loadLocalBooks()
            manualSyncBookList()
        }
    }

    /**
     * Returns at once; the reload check, the guest check and the sync request all run in
     * applicationScope.
     */
    override fun manualSyncBookList() {
        applicationScope.launch {
            // Another user's database is open now (sign-in, sign-out, guest merge): its books
            // replace the shelf before the server list is merged in.
            if (appDBManager.database !== loadedDatabase) loadLocalBooks()
            // Guests stop after any reload, since their shelf is only the local store.
            if (communicator.isNotMemberLogin()) {
                ReaderLogger.debug(TAG, "manualSyncBookList: guest, local books only")
                return@launch
            }
            // Only starts the sync; the resulting list comes back through syncBookListFlow to
            // onServerBookList.
            syncHandler.manualSyncBookList()
        }
    }

    override fun syncAllGroupList() {
        applicationScope.launch { libraryGroupRepository.getAllDisplayGroupList(true) }
    }

    /**
     * Replaces the whole map with the books the stores hold now, so a book that exists only in
     * memory disappears from the shelf.
     */
    private suspend fun loadLocalBooks() {
        // Recorded before reading, so the identity check in manualSyncBookList compares against
        // the database this load actually used.
        loadedDatabase = appDBManager.database
        // Example books the user deleted are still returned by the data source with isDeleted set,
        // and are left out here.
        val exampleBooks = exampleBookDataSource.getExampleBookList()
            .filter { !it.isDeleted }
            .map { it.toBook(BookType.EXAMPLE) }
        val userBooks = bookDbDataSource.getAllBooks().map { it.toBook(BookType.NORMAL) }
        mutex.withLock {
            // Runtime state of books already in memory (a running import, a download) survives a
            // reload from the store.
            val previous = HashMap(books)
            books.clear()
            (exampleBooks + userBooks).filter { !it.isBookDeleted() }.forEach { book ->
                val old = previous[book.bookId]
                // Keeps the in-memory import state only while it is Waiting, Importing or Failed;
                // a Complete or Idle state comes from the store. For example, an in-memory
                // Failed("network") replaces whatever import state the store gave, so its message
                // survives the reload.
                books[book.bookId] = if (old != null && !old.importState.isComplete() && old.importState != ImportState.Idle) {
                    book.copy(importState = old.importState)
                } else {
                    book
                }
            }
            // Publishing before the lock is released keeps the published list in step with the map
            // for the next writer.
            publishLocked()
        }
        ReaderLogger.info(TAG, "loadLocalBooks: example=${exampleBooks.size}, user=${userBooks.size}")
        // Members are told in onServerBookList once the server list is merged; guests get no
        // server list, so they are told here.
        if (communicator.isNotMemberLogin()) communicator.onBookListLoaded()
    }

    /**
     * Merges and publishes under the lock, then stores and notifies using the merge result rather
     * than the live map.
     */
    private suspend fun onServerBookList(serverBooks: List<Book>) {
        val result = mutex.withLock {
            // Merging against the live map inside the lock keeps other writes from landing between
            // reading the map and replacing it.
            val merged = mergeServerBooks(books.values.toList(), serverBooks)
            books.clear()
            merged.books.forEach { books[it.bookId] = it }
            publishLocked()
            merged
        }
        // Drops removed books and the old ids of adopted books from the database before the insert
        // below writes the merged books, adopted ones included under their server ids.
        bookDbDataSource.deleteBooksByIds(result.removedBookIds + result.replacedBookIds.keys)
        // Every non-example book of the merged shelf is written, not only the changed ones;
        // example books live in preferences instead.
        bookDbDataSource.insertBooks(result.books.filter { !it.isExampleBook() }.map { it.toBookEntity() })
        // Sent after the database holds the new ids, so a collector that looks the book up by its
        // new id finds it.
        result.replacedBookIds.forEach { (oldId, newId) -> _bookIdChangeFlow.emit(oldId to newId) }
        // Hands the sync handler every book still waiting for conversion, keyed by id; the map is
        // empty when none wait.
        syncHandler.updateNeedSyncBookMap(result.books.filter { it.isBookWaitingForConvert() }.associateBy { it.bookId })
        // Called once for each book the merge saw confirmed by the server for the first time or
        // adopted from a pending local copy.
        result.newlySyncReadyBookIds.forEach { communicator.onBookBusinessSyncReady(it) }
        communicator.onBookListLoaded()
    }

    /** What [mergeServerBooks] decided: the new shelf and the ids it dropped or replaced. */
    data class MergeResult(
        val books: List<Book>,
        val removedBookIds: List<String>,
        val replacedBookIds: Map<String, String>,
        val newlySyncReadyBookIds: List<String>,
    )

    // ---------------------------------------------------------------- import

    override fun importBooks(context: Context, paramsList: List<IBookRepository.ImportBookParams>, emitStateByEach: Boolean) {
        /**
         * A single coroutine imports the files one after another in list order.
         */
        applicationScope.launch {
            paramsList.forEach { params ->
                try {
                    // Preparing events are shown for every file only when emitStateByEach is set;
                    // otherwise only for the last file, found by equals. With three files and
                    // false, only the third file's Preparing events reach the flow, while every
                    // other state of all three still does.
                    importOne(context, params, emitStateByEach || params == paramsList.last())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ReaderLogger.error(TAG, "importBooks: uri=${params.uri}", e)
                }
            }
        }
    }

    /** Prepares one file, puts the book on the shelf and, for members, uploads it; returns its id. */
    private suspend fun importOne(context: Context, params: IBookRepository.ImportBookParams, emitState: Boolean): String? {
        // Both are set together when preparation reaches Complete; if it never does, importOne
        // returns null and no book is stored.
        var resultData: ImportPrepareResultData? = null
        var createdBook: Book? = null
        importHandler.prepareForImport(context, params).collect { data ->
            if (emitState || data.importPrepareState !is ImportPrepareState.Preparing) {
                // A copy is sent, so subscribers do not share the object the handler passed to
                // this collector.
                _importPrepareProcessDataFlow.emit(data.copy())
            }
            if (data.importPrepareState == ImportPrepareState.Complete) {
                resultData = data.importPrepareResultData
                // The book is stored while the preparation still holds its md5 reservation, so a
                // second import of the same file finds it.
                val book = importHandler.createImportBook(data.importPrepareResultData, communicator.isNotMemberLogin())
                addOrUpdateBook(book)
                createdBook = book
            }
        }
        val book = createdBook ?: return null
        val data = resultData ?: return book.bookId
        // Guests stop here with a local book. For members the upload runs in its own coroutine, so
        // importOne returns, and importBooks moves on to the next file, while the upload is still
        // running.
        if (!communicator.isNotMemberLogin()) {
            applicationScope.launch { uploadBook(book.bookId, data) }
        }
        return book.bookId
    }

    /** Runs the upload of one book and mirrors its steps onto the shelf; returns the final state. */
    private suspend fun uploadBook(bookId: String, resultData: ImportPrepareResultData, onProgress: suspend (Int) -> Unit = {}): ImportState {
        // Returned as is when importBook emits nothing.
        var finalState: ImportState = ImportState.Failed("not started")
        importHandler.importBook(bookId, resultData).collect { process ->
            finalState = process.importState
            onProgress(process.progress)
            val added = process.addedBook
            // Each event is mirrored onto the stored book; once the handler reports the server
            // copy, mergeUploadedBook folds it in so device-only fields survive. updateBook does
            // nothing if the book left the shelf meanwhile.
            updateBook(bookId) { local ->
                if (added != null) {
                    mergeUploadedBook(local, added, process.importState)
                } else {
                    local.copy(importState = process.importState)
                }
            }
            if (added != null && process.importState == ImportState.Importing) {
                // Metadata is on the server: notes, bookmarks and stats of this book may sync now.
                communicator.onBookBusinessSyncReady(bookId)
            }
        }
        // After a complete upload the waiting map is rebuilt from the published shelf, which by
        // now holds the uploaded book's server status.
        if (finalState == ImportState.Complete) {
            syncHandler.updateNeedSyncBookMap(snapshot().filter { it.isBookWaitingForConvert() }.associateBy { it.bookId })
        }
        return finalState
    }

    /**
     * Uploads the local books one at a time inside the flow; uploadBooks are already on the server
     * and count as succeeded from the first event.
     */
    override fun uploadBooksBatch(localBooks: List<Book>, uploadBooks: List<Book>): Flow<BatchImportProgressEvent> = channelFlow {
        val total = localBooks.size + uploadBooks.size
        val successIds = uploadBooks.map { it.bookId }.toMutableList()
        var failed = 0
        val progress = HashMap<String, Int>()
        fun event(finished: Boolean): BatchImportProgressEvent {
            val done = successIds.size + failed
            // Finished books count 100 each and unfinished ones their current percent. Example:
            // total 4, one already uploaded, one failed, one at 50 percent gives (2 × 100 + 50) /
            // 4 = 62.
            val percent = if (total == 0) 100 else
                ((successIds.size + failed) * 100 + progress.values.sum()) / total
            // finished is also true once every book is done, so with no local books the very first
            // event is already finished; with no books at all, total 0 gives 100 percent and
            // finished.
            return BatchImportProgressEvent(total, successIds.size, failed, percent.coerceIn(0, 100), finished || done == total, successIds.toList())
        }
        send(event(false))
        for (book in localBooks) {
            // A book whose prepared data cannot be found counts as failed without any upload
            // attempt.
            val resultData = importHandler.getImportPrepareResultDataByPath(book)
            val state = if (resultData == null) {
                ImportState.Failed("source file missing")
            } else {
                // Awaited here, so the next local book starts only after this upload's flow ends.
                uploadBook(book.bookId, resultData) { p ->
                    progress[book.bookId] = p
                    send(event(false))
                }
            }
            // The per-book percent is dropped once the book is counted as success or failure, so
            // it is not counted twice.
            progress.remove(book.bookId)
            if (state == ImportState.Complete) successIds.add(book.bookId) else failed++
            send(event(false))
        }
        // A final event with finished forced to true closes the batch.
        send(event(true))
    }

    /**
     * Does nothing for an unknown book, a guest, a book already uploading, or a book whose
     * prepared data is gone; otherwise the upload runs in applicationScope.
     */
    override fun retry(bookId: String) {
        val book = getBookById(bookId) ?: return
        if (communicator.isNotMemberLogin() || importHandler.containsImportingJobs(bookId)) return
        val resultData = importHandler.getImportPrepareResultDataByPath(book) ?: return
        applicationScope.launch { uploadBook(bookId, resultData) }
    }

    /**
     * True only for a member's own book that still needs its file uploaded and has no upload
     * running.
     */
    override suspend fun isNeedUpload(bookId: String): Boolean {
        val book = getBookById(bookId) ?: return false
        return !book.isExampleBook() && !communicator.isNotMemberLogin() &&
            book.needsFileUpload() && !importHandler.containsImportingJobs(bookId)
    }

    /**
     * Matches the path against either the local or the source file path. Nothing to do (example
     * book, file already on the server, upload running) is Success; no book or no prepared data is
     * Failed with -1; otherwise Success is returned without waiting for the launched upload.
     */
    override fun uploadBookIfNeeded(localFilePath: String): Result<Unit> {
        val book = snapshot().firstOrNull { it.localFilePath == localFilePath || it.sourceFilePath == localFilePath }
            ?: return Result.Failed(-1, "no book for $localFilePath")
        if (book.isExampleBook() || !book.needsFileUpload()) return Result.Success(Unit)
        if (importHandler.containsImportingJobs(book.bookId)) return Result.Success(Unit)
        val resultData = importHandler.getImportPrepareResultDataByPath(book)
            ?: return Result.Failed(-1, "source file missing")
        applicationScope.launch { uploadBook(book.bookId, resultData) }
        return Result.Success(Unit)
    }

    override suspend fun saveTextAsBook(text: String): String? {
        // Blank text and text longer than TextImportRules.MAX_CHARACTERS give null without writing
        // a file.
        if (text.isBlank() || text.length > TextImportRules.MAX_CHARACTERS) return null
        val fileName = TextImportRules.fileName(text)
        val file = withContext(Dispatchers.IO) {
            // Each call gets its own directory named by the current time, so two texts with the
            // same file name do not overwrite each other unless saved in the same millisecond.
            val dir = File(appDirectoryManager.getBookDir(appContext), "text_${currentTimeMillisProvider()}")
            dir.mkdirs()
            File(dir, fileName).apply { writeText(text) }
        }
        val params = IBookRepository.ImportBookParams.createUserImportParams(
            appContext,
            Uri.fromFile(file),
            title = fileName.removeSuffix(".txt"),
        )
        // Called directly rather than through importBooks, so the caller gets the new book id, or
        // null when preparation did not complete; the member upload is still launched separately.
        return importOne(appContext, params, true)
    }

    override suspend fun checkSupportedFileType(uri: Uri): Boolean {
        // Metadata that cannot be read means unsupported.
        val metadata = getUriMetadata(uri) ?: return false
        return checkSupportedFileType(metadata)
    }

    override suspend fun checkSupportedFileType(metadata: UriMetadata): Boolean =
        BookFileType.resolveSupportedImportType(metadata.mimeType, metadata.extension) != null

    /**
     * Cancellation is passed on; any other failure is logged and reported as null.
     */
    override suspend fun getUriMetadata(uri: Uri): UriMetadata? =
        try {
            bookFileDataSource.resolveUriMetadata(appContext, uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getUriMetadata: uri=$uri", e)
            null
        }

    // ---------------------------------------------------------------- server-side books

    override suspend fun addDbBooksAndSync(bookList: List<Book>) {
        // Replaces books by id in memory first; example books in the list reach the shelf but are
        // not written to preferences here.
        mutex.withLock {
            bookList.forEach { books[it.bookId] = it }
            publishLocked()
        }
        bookDbDataSource.insertBooks(bookList.filter { !it.isExampleBook() }.map { it.toBookEntity() })
        bookList.forEach { _updateBookFlow.emit(it) }
        // Rebuilt from the published shelf, so it also covers books added before this call.
        syncHandler.updateNeedSyncBookMap(snapshot().filter { it.isBookWaitingForConvert() }.associateBy { it.bookId })
    }

    /**
     * Example books and books with a local file count as readable at once, without a request.
     * Otherwise the server copy is merged into the local book and the answer depends on its
     * conversion status.
     */
    override suspend fun checkBookIsPublication(bookId: String): Result<Book> {
        val local = getBookById(bookId)
        if (local != null && (local.isExampleBook() || local.existsLocalFile())) return Result.Success(local)
        return when (val result = bookApiDataSource.getBook(bookId)) {
            is Result.Success -> {
                // The local third-party md5 and source are passed into the mapping; with no local
                // book the source is UnknownSource.
                val book = result.data.toBook(BookType.NORMAL, local?.thirdPartyBookUrlMd5, local?.bookSource ?: BookSource.UnknownSource)
                updateBook(bookId) { old -> mergeUploadedBook(old, book, old.importState) }
                // Falls back to the server copy when the book is not on the shelf, since
                // updateBook then returns without storing it; an unconverted book yields Failed
                // with its status code.
                if (book.isBookConvertSuccess()) Result.Success(getBookById(bookId) ?: book)
                else Result.Failed(book.bookStatus.status, "book is not converted: ${book.bookStatus}")
            }
            is Result.Failed -> result
            is Result.Error -> result
            else -> Result.Failed(-1, "empty book")
        }
    }

    override suspend fun retryWhenBookConvertFailed(book: Book) {
        // Only books whose conversion failed are retried.
        if (!book.isBookConvertFailed()) return
        val result = bookApiDataSource.convertBooks(listOf(book.bookId))
        if (result is Result.Success) {
            // Marked pending locally as soon as the server accepts, without waiting for the next
            // server list, and the waiting map is rebuilt from the new shelf.
            updateBook(book.bookId) { it.copy(bookStatus = BookStatus.PENDING_CONVERSION) }
            syncHandler.updateNeedSyncBookMap(snapshot().filter { it.isBookWaitingForConvert() }.associateBy { it.bookId })
        } else {
            ReaderLogger.error(TAG, "retryWhenBookConvertFailed: bookId=${book.bookId}, result=$result")
        }
    }

    override suspend fun addClassicLibraryBookToBookshelf(bookInfo: RecommendBookInfo): Result<Book> {
        // A shelf book with this source id is returned without a server call;
        // addOpenLibraryBookToBookshelf does the same with the s3Id.
        getBookBySourcePdbId(bookInfo.bookId)?.let { return Result.Success(it) }
        val request = AddBookRequest.createAddBookRequest(BookSource.ClassicLibrarySource, sourcePdb = bookInfo)
            ?: return Result.Failed(-1, "no request")
        return addServerBook(request, BookSource.ClassicLibrarySource)
    }

    override suspend fun addOpenLibraryBookToBookshelf(s3Id: String): Result<Book> {
        getBookByS3Id(s3Id)?.let { return Result.Success(it) }
        val request = AddBookRequest.createAddBookRequest(BookSource.OpenLibrarySource, idList = listOf(s3Id))
            ?: return Result.Failed(-1, "no request")
        return addServerBook(request, BookSource.OpenLibrarySource)
    }

    /**
     * Only the first book in the server reply is used, and an empty reply is Failed with -1; the
     * book is stored and emitted through addDbBooksAndSync.
     */
    private suspend fun addServerBook(request: AddBookRequest, source: BookSource): Result<Book> =
        when (val result = bookApiDataSource.addBook(request)) {
            is Result.Success -> {
                val dto: BookDTO? = result.data.firstOrNull()
                if (dto == null) {
                    Result.Failed(-1, "server added no book")
                } else {
                    val book = dto.toBook(BookType.NORMAL, bookSource = source)
                    addDbBooksAndSync(listOf(book))
                    Result.Success(book)
                }
            }
            is Result.Failed -> result
            is Result.Error -> result
            else -> Result.Failed(-1, "server added no book")
        }

    override suspend fun addOnlineSourceBookToBookshelf(
        snapshot: RaldeVanShelfSnapshot,
        latestSnapshot: () -> RaldeVanShelfSnapshot,
    ): Result<Book> {
        // A book from the same source id already on the shelf is returned as is.
        findOnlineBookInBookshelf(snapshot.bookSourceId)?.let { return Result.Success(it) }
        val source = BookSource.OnlineSource(snapshot.bookSourceId, snapshot.siteCode.ifBlank { "Online Source" })
        // Guests get a local book with a random id, GuestComplete and LOCAL_PENDING, and no server
        // call; members get the book the server created.
        val added: Book = if (communicator.isNotMemberLogin()) {
            val now = currentTimeMillisProvider()
            Book(
                bookType = BookType.NORMAL,
                bookId = UUID.randomUUID().toString(),
                title = snapshot.title,
                author = snapshot.author,
                cover = snapshot.cover,
                bookFileUrl = "",
                sourceUrl = snapshot.tocUrl,
                sourceFileType = BookFileType.fromExtension("html"),
                progress = snapshot.progressJson.orEmpty(),
                lastReadAtMillis = snapshot.lastReadAt ?: 0L,
                createdAtMillis = now,
                updatedAtMillis = now,
                orderTimeMillis = now,
                localFilePath = snapshot.localFilePath,
                importState = ImportState.GuestComplete,
                s3Id = "",
                thirdPartyBookUrlMd5 = "",
                bookSource = source,
                ttsProgress = snapshot.ttsProgressJson,
                bookSyncState = BookSyncState.LOCAL_PENDING,
            )
        } else {
            val request = AddBookRequest.createAddBookRequest(source) ?: return Result.Failed(-1, "no request")
            when (val result = bookApiDataSource.addBook(request)) {
                is Result.Success -> result.data.firstOrNull()?.toBook(BookType.NORMAL, bookSource = source)
                    ?: return Result.Failed(-1, "server added no book")
                is Result.Failed -> return result
                is Result.Error -> return result
                else -> return Result.Failed(-1, "server added no book")
            }
        }
        // Read after the add, which for members waits on the network, so reading position and
        // local file changes made meanwhile are kept. Server metadata wins; otherwise it comes
        // from this snapshot.
        val latest = latestSnapshot()
        // Example: a latest snapshot with progressJson null and an empty localFilePath leaves the
        // book's own progress and path in place.
        val book = added.copy(
            onlineSourceMetadata = added.onlineSourceMetadata ?: latest.toMetadata(),
            localFilePath = latest.localFilePath.ifEmpty { added.localFilePath },
            progress = latest.progressJson ?: added.progress,
            ttsProgress = latest.ttsProgressJson ?: added.ttsProgress,
        )
        addDbBooksAndSync(listOf(book))
        // Saved after the book is on the shelf; with no user database open, state, table of
        // contents and chapter are all skipped silently.
        saveOnlineState(book.bookId, latest)
        return Result.Success(book)
    }

    private fun RaldeVanShelfSnapshot.toMetadata() = OnlineBookSourceMetadata(
        bookSourceId = bookSourceId,
        siteCode = siteCode,
        library = library,
        language = language,
        tocUrl = tocUrl,
        firstPageUrl = firstChapterUrl,
        parseRules = OnlineBookParseRules(
            parseRules.contentRootSelectors,
            parseRules.chapterTitleSelectors,
            parseRules.tocContainerSelectors,
            parseRules.tocItemSelectors,
            parseRules.scriptContentRoots,
        ),
    )

    private suspend fun saveOnlineState(bookId: String, snapshot: RaldeVanShelfSnapshot) {
        val db = appDBManager.database ?: return
        // One time stamp is used for both tocUpdatedAt and updatedAt.
        val now = currentTimeMillisProvider()
        db.getRaldeVanStateDao().insert(
            RaldeVanStateEntity(
                bookId = bookId,
                bookSourceId = snapshot.bookSourceId,
                siteCode = snapshot.siteCode,
                library = snapshot.library,
                language = snapshot.language,
                tocUrl = snapshot.tocUrl,
                firstChapterUrl = snapshot.firstChapterUrl,
                currentChapterUrl = snapshot.currentChapterUrl,
                currentChapterTitle = snapshot.currentChapterTitle,
                ttsLocator = snapshot.ttsProgressJson,
                lastReadAt = snapshot.lastReadAt ?: 0L,
                tocUpdatedAt = now,
                updatedAt = now,
            )
        )
        // The table of contents is replaced; the current chapter is cached only when it has
        // content.
        saveToc(bookId, snapshot.chapters)
        snapshot.currentContent?.takeIf { it.hasContent() }?.let {
            saveChapter(bookId, snapshot.currentChapterUrl, snapshot.currentChapterTitle, it)
        }
    }

    /**
     * Returns at once; the table of contents is written in applicationScope.
     */
    override fun updateOnlineSourceBookToc(bookId: String, chapters: List<RaldeVanChapter>) {
        applicationScope.launch { saveToc(bookId, chapters) }
    }

    private suspend fun saveToc(bookId: String, chapters: List<RaldeVanChapter>) {
        val dao = appDBManager.database?.getRaldeVanTocEntryDao() ?: return
        // Old entries are deleted and the new ones inserted, each with its position in the list as
        // index, starting at 0.
        dao.deleteByBookId(bookId)
        dao.insertAll(chapters.mapIndexed { index, chapter -> RaldeVanTocEntryEntity(bookId, chapter.url, index, chapter.title) })
    }

    override suspend fun getOnlineSourceBookCachedChapter(bookId: String, chapterUrl: String): RaldeVanChapterContent? {
        val dao = appDBManager.database?.getRaldeVanChapterCacheDao() ?: return null
        val entity = dao.getByBookIdAndUrl(bookId, chapterUrl) ?: return null
        // The access time is updated before parsing, so even an entry whose payload fails to parse
        // gets it; that failure is logged and gives null.
        dao.updateLastAccess(bookId, chapterUrl, currentTimeMillisProvider())
        return try {
            chapterAdapter().fromJson(entity.payloadJson)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getOnlineSourceBookCachedChapter: bad payload bookId=$bookId", e)
            null
        }
    }

    override fun saveOnlineSourceBookChapter(bookId: String, chapterUrl: String, title: String, content: RaldeVanChapterContent) {
        applicationScope.launch { saveChapter(bookId, chapterUrl, title, content) }
    }

    /**
     * cachedAt and lastAccessAt start equal; textLength is the character count of textContent.
     */
    private suspend fun saveChapter(bookId: String, chapterUrl: String, title: String, content: RaldeVanChapterContent) {
        val dao = appDBManager.database?.getRaldeVanChapterCacheDao() ?: return
        val now = currentTimeMillisProvider()
        dao.insert(
            RaldeVanChapterCacheEntity(
                bookId = bookId,
                chapterUrl = chapterUrl,
                chapterTitle = title,
                payloadJson = chapterAdapter().toJson(content),
                textLength = content.textContent.length,
                cachedAt = now,
                lastAccessAt = now,
            )
        )
    }

    /**
     * A fresh adapter lookup on each call; reading and writing both use it, so payloads round-trip
     * through the same Moshi mapping.
     */
    private fun chapterAdapter() = MoshiProvider.getMoshi().adapter(RaldeVanChapterContent::class.java)

    // ---------------------------------------------------------------- edits

    override suspend fun pinBook(bookList: List<Book>): Result<Any> {
        // Only member books that can already sync business data go to the server; example books
        // and the rest change locally only.
        val serverBooks = bookList.filter { !it.isExampleBook() && it.canSyncBusinessData() && !communicator.isNotMemberLogin() }
        if (serverBooks.isNotEmpty()) {
            val result = bookApiDataSource.pinBook(serverBooks.map { PinBookRequest(it.bookId, it.pinned, it.pinTime) })
            // A server failure returns before any local change.
            if (result !is Result.Success) return result
        }
        val now = currentTimeMillisProvider()
        // The pinned flag and time come from the passed books and are applied to the stored
        // copies; example books get them in preferences here, and persist writes that preference
        // again.
        bookList.forEach { pinned ->
            if (pinned.isExampleBook()) {
                exampleBookDataSource.updatePinned(pinned.bookId, pinned.pinned, pinned.pinTime, now)
            }
            updateBook(pinned.bookId) { it.copy(pinned = pinned.pinned, pinTime = pinned.pinTime, updatedAtMillis = now) }
        }
        return Result.Success(Unit)
    }

    override suspend fun renameBook(bookId: String, newBookTitle: String, newAuthor: String, specifiedLang: String?): Result<Any> {
        val book = getBookById(bookId) ?: return Result.Failed(-1, "no book $bookId")
        // A null language keeps the book's current one; the server receives an empty string when
        // there is none.
        val lang = specifiedLang ?: book.specifiedLang
        val now = currentTimeMillisProvider()
        // Example books are renamed in preferences and synced member books on the server first; a
        // server failure returns without a local change.
        if (book.isExampleBook()) {
            exampleBookDataSource.updateBookInfo(bookId, newBookTitle, newAuthor, now, lang)
        } else if (book.canSyncBusinessData() && !communicator.isNotMemberLogin()) {
            val result = bookApiDataSource.renameBook(bookId, newBookTitle, newAuthor, lang.orEmpty())
            if (result !is Result.Success) return result
        }
        updateBook(bookId) { it.copy(title = newBookTitle, author = newAuthor, specifiedLang = lang, updatedAtMillis = now) }
        return Result.Success(Unit)
    }

    override suspend fun moveBooksToGroup(bookIds: List<String?>, targetGroupId: Int?): Result<Any> {
        // Ids that are null, unknown, example or not yet syncable stay local only.
        val serverIds = bookIds.filter { id -> id != null && getBookById(id)?.let { !it.isExampleBook() && it.canSyncBusinessData() } == true }
        if (serverIds.isNotEmpty() && !communicator.isNotMemberLogin()) {
            val result = libraryGroupRepository.moveBooksToGroup(serverIds, targetGroupId)
            if (result !is Result.Success) return result
        }
        // Every id, server-side or not, is then moved locally.
        moveBooksToGroupInDb(bookIds, targetGroupId)
        return Result.Success(Unit)
    }

    override suspend fun moveBooksToGroupInDb(bookIds: List<String?>, targetGroupId: Int?) {
        val now = currentTimeMillisProvider()
        // Null and unknown ids are skipped; example books also get the new group in preferences.
        bookIds.filterNotNull().forEach { bookId ->
            if (isExampleBook(bookId)) exampleBookDataSource.updateGroupId(bookId, targetGroupId, now)
            updateBook(bookId) { it.copy(groupId = targetGroupId, updatedAtMillis = now) }
        }
    }

    override suspend fun markBooksMetadataSynced(bookIds: List<String>) {
        bookIds.forEach { bookId ->
            updateBook(bookId) {
                // Only LOCAL_PENDING moves to METADATA_SYNCED; any other state is returned
                // unchanged, and updateBook then neither persists nor emits.
                if (it.bookSyncState == BookSyncState.LOCAL_PENDING) it.copy(bookSyncState = BookSyncState.METADATA_SYNCED) else it
            }
        }
    }

    override fun updateReadProgress(bookId: String, locatorJsonString: String) {
        // Taken before the launch, so the saved time is when the call was made, not when the
        // coroutine runs.
        val now = currentTimeMillisProvider()
        applicationScope.launch {
            // Unknown books stop here; the position goes to the progress handler only for member
            // books that can sync.
            val book = updateBook(bookId) { it.copy(progress = locatorJsonString, lastReadAtMillis = now) } ?: return@launch
            if (!book.isExampleBook() && book.canSyncBusinessData() && !communicator.isNotMemberLogin()) {
                progressSyncHandler.updateReadingProgress(ReadingProgress(bookId, locatorJsonString, now))
            }
        }
    }

    override fun updateTtsProgress(bookId: String, ttsLocatorJson: String) {
        // The TTS position is stored locally only.
        applicationScope.launch { updateBook(bookId) { it.copy(ttsProgress = ttsLocatorJson) } }
    }

    /**
     * First list: books the server refuses to delete; second: the rest. Unknown ids are dropped;
     * with no server books, or for guests, everything is deletable without a request.
     */
    override suspend fun deletePreCheck(bookIds: List<String>): Result<Pair<List<ShareBook>, List<ShareBook>>> {
        val targets = bookIds.mapNotNull { getBookById(it) }
        val serverIds = targets.filter { !it.isExampleBook() && it.canSyncBusinessData() }.map { it.bookId }
        if (serverIds.isEmpty() || communicator.isNotMemberLogin()) {
            return Result.Success(emptyList<ShareBook>() to targets.map { it.toShareBook() })
        }
        return when (val result = bookApiDataSource.deletePreCheck(serverIds)) {
            is Result.Success -> {
                // canDeleteAll means nothing is blocked; otherwise every id named in any reason is
                // blocked.
                val blockedIds = if (result.data.canDeleteAll) emptySet()
                else result.data.cannotDeleteReasons.orEmpty().flatMap { it.bookIds.orEmpty() }.toSet()
                val (blocked, deletable) = targets.partition { it.bookId in blockedIds }
                Result.Success(blocked.map { it.toShareBook() } to deletable.map { it.toShareBook() })
            }
            is Result.Failed -> result
            is Result.Error -> result
            else -> Result.Success(emptyList<ShareBook>() to targets.map { it.toShareBook() })
        }
    }

    private fun Book.toShareBook() = ShareBook(bookId = bookId, coverUrl = cover, title = title, sourceFileMd5 = sourceFileMd5)

    /**
     * Unknown ids are ignored. A Failed or Error from the server stops everything, example and
     * local deletions included; any other reply lets the local deletion go on.
     */
    override suspend fun deleteBooks(bookIds: List<String>): Result<Boolean> {
        val targets = bookIds.mapNotNull { getBookById(it) }
        val exampleIds = targets.filter { it.isExampleBook() }.map { it.bookId }
        val serverIds = targets.filter { !it.isExampleBook() && it.canSyncBusinessData() }.map { it.bookId }
        if (serverIds.isNotEmpty() && !communicator.isNotMemberLogin()) {
            val result = bookApiDataSource.deleteBooks(serverIds)
            if (result is Result.Failed) return result
            if (result is Result.Error) return result
        }
        if (exampleIds.isNotEmpty()) exampleBookDataSource.deleteExampleBooks(exampleIds)
        val userIds = targets.filter { !it.isExampleBook() }.map { it.bookId }
        // Every non-example target leaves the database, whether or not the server knew it.
        bookDbDataSource.deleteBooksByIds(userIds)
        mutex.withLock {
            targets.forEach { books.remove(it.bookId) }
            publishLocked()
        }
        // Online-source cache, table of contents and state of the deleted books are removed when a
        // user database is open.
        appDBManager.database?.let { db ->
            userIds.forEach {
                db.getRaldeVanChapterCacheDao().deleteByBookId(it)
                db.getRaldeVanTocEntryDao().deleteByBookId(it)
                db.getRaldeVanStateDao().deleteByBookId(it)
            }
        }
        // Reaching here always gives true.
        return Result.Success(true)
    }

    // ---------------------------------------------------------------- covers and customizations

    override suspend fun queryRecommendCover(bookId: String): Result<RecommendCover> {
        val book = getBookById(bookId) ?: return Result.Failed(-1, "no book $bookId")
        val request = QueryRecommendCoverRequest(bookId, book.sourceFileMd5, book.title, book.author)
        return when (val result = bookApiDataSource.queryRecommendCover(request)) {
            is Result.Success -> Result.Success(RecommendCover.fromDTO(result.data))
            is Result.Failed -> result
            is Result.Error -> result
            else -> Result.Failed(-1, "no cover")
        }
    }

    /**
     * After the server accepts, the book is fetched again so the shelf takes the new cover.
     */
    override suspend fun selectCover(bookId: String, coverSource: String, candidateId: String?): Result<Book> {
        val result = bookApiDataSource.selectCover(bookId, coverSource, candidateId.orEmpty())
        if (result !is Result.Success) return result.asBookFailure()
        return refreshBookFromServer(bookId)
    }

    override suspend fun uploadCustomCover(bookId: String, coverUri: Uri): Result<Book> {
        // Copied into the cover directory under a name made of book id and time; when the uri
        // cannot be opened no file is made and the call fails with -1 before any request.
        val coverFile = withContext(Dispatchers.IO) {
            val file = File(appDirectoryManager.getCoverDirectory(appContext), "custom_${bookId}_${currentTimeMillisProvider()}")
            appContext.contentResolver.openInputStream(coverUri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.takeIf { it.exists() }
        } ?: return Result.Failed(-1, "cannot read $coverUri")
        val result = bookApiDataSource.uploadCustomCover(bookId, coverFile)
        if (result !is Result.Success) return result.asBookFailure()
        return refreshBookFromServer(bookId)
    }

    /**
     * Used only on replies that are not Success; variants other than Failed and Error become
     * Failed -1 with the reply's text.
     */
    private fun Result<Any>.asBookFailure(): Result<Book> = when (this) {
        is Result.Failed -> this
        is Result.Error -> this
        else -> Result.Failed(-1, toString())
    }

    private suspend fun refreshBookFromServer(bookId: String): Result<Book> =
        when (val result = bookApiDataSource.getBook(bookId)) {
            is Result.Success -> {
                // The local source goes into the mapping, and updateBook then merges so
                // device-only fields survive.
                val server = result.data.toBook(BookType.NORMAL, bookSource = getBookById(bookId)?.bookSource ?: BookSource.UnknownSource)
                val updated = updateBook(bookId) { local -> mergeUploadedBook(local, server, local.importState) }
                // When the book is not on the shelf, the server copy is returned without being
                // stored.
                Result.Success(updated ?: server)
            }
            is Result.Failed -> result
            is Result.Error -> result
            else -> Result.Failed(-1, "empty book")
        }

    override suspend fun getCustomizations(bookId: String, keyList: List<String>): Result<List<CustomizationDTO>> =
        bookApiDataSource.getCustomizations(bookId, keyList)

    override suspend fun updateCustomizations(request: CustomizationRequest): Result<Any> =
        bookApiDataSource.updateCustomizations(request)

    // ---------------------------------------------------------------- downloads

    override fun downloadBook(bookId: String) {
        // Skipped for unknown books, books with a local file and books without a download url.
        val book = getBookById(bookId) ?: return
        if (book.existsLocalFile() || book.bookDownloadUrl.isEmpty()) return
        applicationScope.launch {
            // Marked in progress before the download starts.
            updateBook(bookId) { it.copy(downloadState = DownloadState.Progress) }
            // The file is named after the book id, with txt for TXT books and epub for every other
            // type.
            val params = IDownloader.DownloadParams(
                uniqueId = bookId,
                fileUrl = book.bookDownloadUrl,
                downloadDir = appDirectoryManager.getBookDir(appContext),
                downloadFileName = "$bookId.${if (book.sourceFileType == BookFileType.TXT) "txt" else "epub"}",
                useRangeDownload = true,
                tag = TAG_BOOK_DOWNLOAD,
                priority = IDownloader.DownloadPriority.HIGH,
            )
            // Progress events are ignored; only completion, failure and cancel change the stored
            // book, and completion also stores the file path.
            downloader.download(params).collect { event ->
                when (event) {
                    is IDownloader.DownloadEvent.Completed ->
                        updateBook(bookId) { it.copy(downloadState = DownloadState.Completed, localFilePath = event.filePath) }
                    is IDownloader.DownloadEvent.Failed, IDownloader.DownloadEvent.Cancelled ->
                        updateBook(bookId) { it.copy(downloadState = DownloadState.Failed) }
                    else -> Unit
                }
            }
        }
    }

    override fun downloadThirdPartyBook(context: Context, params: IBookRepository.ThirdPartyBookDownloadParams) {
        val key = params.key
        // Only a key whose last state is Downloading is skipped; a failed, canceled or finished
        // key downloads again.
        val current = thirdPartyDownloadStates[key]
        if (current is ThirdPartyBookDownloadState.Downloading) return
        applicationScope.launch {
            val downloadParams = IDownloader.DownloadParams(
                uniqueId = key.thirdPartyBookUrlMd5,
                fileUrl = key.url,
                downloadDir = appDirectoryManager.getApkDir(context),
                downloadFileName = "${key.thirdPartyBookUrlMd5}.${params.bookFileType.extension}",
                useRangeDownload = true,
                tag = TAG_THIRD_PARTY_DOWNLOAD,
            )
            // Downloading(0, 0) marks the start before the downloader reports any sizes.
            setThirdPartyState(key, ThirdPartyBookDownloadState.Downloading(0, 0))
            downloader.download(downloadParams).collect { event ->
                when (event) {
                    is IDownloader.DownloadEvent.Progress ->
                        setThirdPartyState(key, ThirdPartyBookDownloadState.Downloading(event.downloaded, event.total))
                    is IDownloader.DownloadEvent.Completed -> {
                        setThirdPartyState(key, ThirdPartyBookDownloadState.DownloadSuccess(event.filePath))
                        // The finished file goes through importBooks, which runs in its own
                        // coroutine, so this collector does not wait for the import.
                        importBooks(
                            context,
                            listOf(
                                IBookRepository.ImportBookParams.createThirdPartyParams(
                                    context, params.thirdPartySource, event.filePath, key.url,
                                    params.bookTitle, params.author, params.cover,
                                )
                            ),
                        )
                    }
                    is IDownloader.DownloadEvent.Failed ->
                        setThirdPartyState(key, ThirdPartyBookDownloadState.DownloadFailed(-1, event.errorMessage))
                    IDownloader.DownloadEvent.Cancelled -> setThirdPartyState(key, ThirdPartyBookDownloadState.Canceled)
                    IDownloader.DownloadEvent.Idle -> Unit
                }
            }
        }
    }

    private suspend fun setThirdPartyState(key: ThirdPartyBookKey, state: ThirdPartyBookDownloadState) {
        // The map is set before the emit, so a collector that calls getThirdPartyBookDownloadState
        // sees the emitted state.
        thirdPartyDownloadStates[key] = state
        _thirdPartyDownloadStateFlow.emit(key to state)
    }

    override fun getThirdPartyBookDownloadStateFlow(): SharedFlow<Pair<ThirdPartyBookKey, ThirdPartyBookDownloadState>> =
        _thirdPartyDownloadStateFlow.asSharedFlow()

    override fun getThirdPartyBookDownloadState(key: ThirdPartyBookKey): ThirdPartyBookDownloadState? = thirdPartyDownloadStates[key]

    override fun cancelAllThirdPartyBookDownloads() {
        // Cancels by tag, then marks every key still in Downloading as Canceled without waiting
        // for the downloader's own cancel events.
        downloader.cancelByTag(TAG_THIRD_PARTY_DOWNLOAD)
        thirdPartyDownloadStates.entries
            .filter { it.value is ThirdPartyBookDownloadState.Downloading }
            .forEach { entry ->
                entry.setValue(ThirdPartyBookDownloadState.Canceled)
                // tryEmit because this function does not suspend; the event is lost if subscribers
                // leave the buffer of 64 full.
                _thirdPartyDownloadStateFlow.tryEmit(entry.key to ThirdPartyBookDownloadState.Canceled)
            }
    }

    // ---------------------------------------------------------------- search history

    override suspend fun getShelveSearchHistory(): List<String> = searchContentPreference.getShelveSearchHistory()

    override suspend fun saveShelveSearchHistory(data: List<String>) = searchContentPreference.saveShelveSearchHistory(data)

    /**
     * Search histories pass straight to the preference store; the content history is kept per book
     * id.
     */
    override suspend fun saveSearchContentHistory(bookId: String, data: List<String>) =
        searchContentPreference.saveSearchHistory(bookId, data)

    override suspend fun getSearchContentHistory(bookId: String): List<String> = searchContentPreference.getSearchHistory(bookId)

    // ---------------------------------------------------------------- store helpers

    private fun snapshot(): List<Book> = _allDisplayBookListWrapperFlow.value.books

    /** Publishes the shelf: pinned first (latest pin first), then by order time, newest first. */
    private fun publishLocked() {
        // Must run under the mutex; the whole list is re-sorted on every publish.
        val sorted = books.values.sortedWith(DISPLAY_ORDER)
        val old = _allDisplayBookListWrapperFlow.value
        _allDisplayBookListWrapperFlow.value = BookListWrapper(sorted, old.version + 1)
    }

    /**
     * Stores or replaces by id; persisting and the emit happen after the lock is released, so they
     * do not hold up other writers.
     */
    private suspend fun addOrUpdateBook(book: Book) {
        mutex.withLock {
            books[book.bookId] = book
            publishLocked()
        }
        persist(book)
        _updateBookFlow.emit(book)
    }

    /** Applies [change] to the stored book, persists and publishes it; null when the book is unknown. */
    private suspend fun updateBook(bookId: String, change: (Book) -> Book): Book? {
        val updated = mutex.withLock {
            // Returning from inside withLock releases the lock; an unknown id gives null with
            // nothing stored.
            val old = books[bookId] ?: return null
            val new = change(old)
            // A book equal to the old one is returned without persisting or emitting.
            if (new == old) return old
            books[bookId] = new
            publishLocked()
            new
        }
        persist(updated)
        _updateBookFlow.emit(updated)
        return updated
    }

    private suspend fun persist(book: Book) {
        // Example books go to preferences, all others to the user database as an update.
        if (book.isExampleBook()) {
            exampleBookDataSource.insertBookPrefs(listOf(book.toBookPref()))
        } else {
            bookDbDataSource.updateBook(book.toBookEntity())
        }
    }

    companion object {
        private const val TAG = "BookRepository"
        private const val TAG_THIRD_PARTY_DOWNLOAD = "third_party_book"
        private const val TAG_BOOK_DOWNLOAD = "book_file"

        /**
         * Example order: pinned at time 5, then pinned at 3, then unpinned with order time 9, then
         * unpinned with 2; an unpinned book's pin time counts as 0.
         */
        private val DISPLAY_ORDER = compareByDescending<Book> { it.pinned }
            .thenByDescending { if (it.pinned) it.pinTime else 0L }
            .thenByDescending { it.orderTimeMillis }

        /**
         * A server copy replaces the local book but keeps what only this device knows: the local
         * file, the source file path, the TTS position and a newer reading position.
         */
        internal fun mergeUploadedBook(local: Book, server: Book, importState: ImportState): Book {
            // Example: local read at 200 with position A, server at 150 with B keeps A and 200; on
            // a tie the server's position wins. The sync state becomes SERVER_CONFIRMED when the
            // import is Complete, the server converted the book or it was already confirmed;
            // otherwise METADATA_SYNCED, never LOCAL_PENDING.
            val localNewer = local.lastReadAtMillis > server.lastReadAtMillis
            return server.copy(
                bookId = local.bookId,
                bookType = local.bookType,
                bookSource = if (server.bookSource == BookSource.UnknownSource) local.bookSource else server.bookSource,
                sourceFilePath = local.sourceFilePath,
                localFilePath = local.localFilePath.ifEmpty { server.localFilePath },
                downloadState = local.downloadState,
                importState = importState,
                ttsProgress = local.ttsProgress ?: server.ttsProgress,
                progress = if (localNewer) local.progress else server.progress,
                lastReadAtMillis = maxOf(local.lastReadAtMillis, server.lastReadAtMillis),
                thirdPartyBookUrlMd5 = server.thirdPartyBookUrlMd5.ifEmpty { local.thirdPartyBookUrlMd5 },
                onlineSourceMetadata = server.onlineSourceMetadata ?: local.onlineSourceMetadata,
                bookSyncState = if (importState == ImportState.Complete || server.isBookConvertSuccess() ||
                    local.bookSyncState == BookSyncState.SERVER_CONFIRMED
                ) BookSyncState.SERVER_CONFIRMED else BookSyncState.METADATA_SYNCED,
            )
        }

        /**
         * Book sync rule. The server list is the truth for every book the server knows:
         * - a server book replaces the local book with its id (local-only fields kept);
         * - a local book still pending upload whose source file (md5) or third-party link matches
         *   a server book is that book: it is replaced and its id change is reported;
         * - other local-only books (pending upload or importing) stay;
         * - a local book the server had confirmed but no longer lists was deleted elsewhere: removed;
         * - example books are never touched; books the server marks deleted are dropped.
         */
        fun mergeServerBooks(local: List<Book>, server: List<Book>): MergeResult {
            val localById = local.associateBy { it.bookId }
            // Books the server marks deleted stay out of the lookup and are collected separately.
            val serverById = server.filter { !it.isBookDeleted() }.associateBy { it.bookId }
            val deletedOnServer = server.filter { it.isBookDeleted() }.map { it.bookId }.toSet()
            val replaced = LinkedHashMap<String, String>()
            val removed = mutableListOf<String>()
            val result = LinkedHashMap<String, Book>()
            val syncReady = mutableListOf<String>()
            // Example books are copied first and never compared with the server; order in this map
            // does not matter, since publishLocked sorts.
            local.filter { it.isExampleBook() }.forEach { result[it.bookId] = it }
            // Each server book can be claimed by at most one local book.
            val claimedServerIds = HashSet<String>()
            for (book in local) {
                if (book.isExampleBook()) continue
                val same = serverById[book.bookId]
                if (same != null) {
                    claimedServerIds.add(same.bookId)
                    result[book.bookId] = mergeUploadedBook(book, same, book.importState)
                    // A book that could not sync business data before is now matched on the
                    // server, so it is reported as ready.
                    if (!book.canSyncBusinessData()) syncReady.add(book.bookId)
                    continue
                }
                // Deleted on the server means dropped, even for a local-only book.
                if (book.bookId in deletedOnServer) {
                    removed.add(book.bookId)
                    continue
                }
                if (book.isLocalOnlyBook) {
                    // A twin is an unclaimed server book with no local copy of its own and the
                    // same non-empty source md5 or third-party md5. Example: local "tmp-1" with
                    // md5 "abc" and server "s-9" with "abc", not held locally, give s-9 on the
                    // shelf, tmp-1 to s-9 in replaced, and s-9 ready.
                    val twin = serverById.values.firstOrNull { s ->
                        s.bookId !in claimedServerIds && s.bookId !in localById &&
                            ((book.sourceFileMd5.isNotEmpty() && s.sourceFileMd5 == book.sourceFileMd5) ||
                                (book.thirdPartyBookUrlMd5.isNotEmpty() && s.thirdPartyBookUrlMd5 == book.thirdPartyBookUrlMd5))
                    }
                    if (twin != null) {
                        claimedServerIds.add(twin.bookId)
                        replaced[book.bookId] = twin.bookId
                        // The copy is needed because mergeUploadedBook keeps the local id.
                        result[twin.bookId] = mergeUploadedBook(book, twin, ImportState.Complete).copy(bookId = twin.bookId)
                        syncReady.add(twin.bookId)
                    } else {
                        result[book.bookId] = book
                    }
                    continue
                }
                // A book neither on the server nor local-only was confirmed before and is now gone
                // there, so it is removed.
                removed.add(book.bookId)
            }
            // Server books no local book claimed are new to this device and enter as Complete; the
            // in-result check keeps adopted books from being overwritten.
            serverById.values.filter { it.bookId !in claimedServerIds && it.bookId !in result }.forEach {
                result[it.bookId] = it.copy(importState = ImportState.Complete)
            }
            return MergeResult(result.values.toList(), removed, replaced, syncReady)
        }
    }
}
