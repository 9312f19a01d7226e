/*
 * Turns a local book file into a library Book and carries it through upload to the server: a
 * chunked file upload, an add-metadata request and a bind-file request. Entry points build the
 * local Book or rebuild its upload data for a retry, then run the import as a flow of
 * ImportProcessData. Each progress step is also published on a shared flow keyed by local file
 * path, so other screens can follow an import they did not start. Running uploads are tracked by
 * book id (used as the upload task id) and by file MD5, with a separate set covering imports still
 * being prepared.
 */
package com.solviria.app.data.repository.book.handler.importing

import android.content.Context
import androidx.annotation.VisibleForTesting
import app.log.ReaderLogger
import app.storage.CacheDirectories
import utils.ImportFileUtils
import com.blankj.utilcode.util.FileUtils
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.model.getOrThrow
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApi
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.dto.request.AddBookMetadataRequest
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.dto.request.BindBookFileRequest
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.book.IBookRepositoryDelegate
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import com.solviria.mid.commonbiz.upload.UploadFacade
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

class BookImportHandler(
    internal val bookFileLocalSource: BookFileDataSource,
    internal val fileUploadBus: UploadFacade,
    private val bookApiDataSource: BookApi,
    internal val appDirectoryManager: CacheDirectories,
    internal val delegate: IBookRepositoryDelegate,
    private val currentTimeMillisProvider: () -> Long = System::currentTimeMillis,
) : IBookImportHandler {

    companion object {
        private const val TAG = "ImportBookHandler"
    }

    /**
     * Concurrent set of MD5s for user imports still in the preparation stage, before an upload
     * task exists; isBookImportingByMd5 reads it so a duplicate import is caught before the upload
     * bus knows the file.
     */
    internal val preparingUserImportMd5Set = ConcurrentHashMap.newKeySet<String>()
    internal val userImportReservationMutex = Mutex()

    /**
     * Backing hot flow for global upload progress; the extra buffer of 100 lets updateGlobalSafely
     * emit bursts of step events without waiting on slow subscribers.
     */
    private val _uploadProgressEventFlow = createSharedFlow<UploadProgressEvent>(extraBufferCapacity = 100)

    /**
     * Read-only view of the progress flow, so only this handler can emit events.
     */
    override val uploadProgressEventFlow: SharedFlow<UploadProgressEvent> = _uploadProgressEventFlow.asSharedFlow()

    override fun cancelAllImportJobs() {
        ReaderLogger.debug(TAG, "cancelAllImportJobs")
        fileUploadBus.cancel()
    }

    /**
     * Rebuilds upload parameters from a saved Book so a failed import can be retried; returns null
     * when the source file is gone or its size gives no valid chunk count.
     */
    override fun getImportPrepareResultDataByPath(book: Book): ImportPrepareResultData? {
        val filePath = book.sourceFilePath
        if (filePath.isNullOrEmpty() || FileUtils.isFileExists(filePath).not()) {
            ReaderLogger.error(TAG, "getImportPrepareResultDataByPath: sourceFile not exists, can't retry")
            return null
        }

        val fileSize = FileUtils.getLength(filePath)
        // Fixed chunk size of 1048576 bytes; the chunk count comes from the current file length,
        // so a file changed since the first attempt is split to its new size.
        val chunkSize = 1048576L
        val chunkCount = ImportFileUtils.calculateChunkCount(fileSize, chunkSize)
        if (chunkCount == null) {
            ReaderLogger.error(
                TAG,
                "getImportPrepareResultDataByPath: invalid file upload params, can't retry, path=$filePath, fileSize=$fileSize, chunkSize=$chunkSize",
            )
            return null
        }

        // Fields not stored on Book are filled from what is: the title serves as the file name,
        // and metadataSynced reflects whether business data can already sync, so the retry can
        // skip work done before.
        return ImportPrepareResultData(
            bookSource = book.bookSourceCompat,

            // the title stands in for the file name here
            fileName = book.title,

            extension = book.sourceFileType.extension,
            fileSize = fileSize,
            md5 = book.sourceFileMd5,

            chunkSize = chunkSize,
            chunkCount = chunkCount,

            localFilePath = filePath,

            title = book.title,
            author = book.author,
            coverFilePath = book.cover,

            thirdPartyBookUrlMd5 = book.thirdPartyBookUrlMd5,
            submittedFileName = book.submittedFileName,
            groupId = book.groupId,
            metadataSynced = book.canSyncBusinessData(),
        )
    }

    /**
     * Upload tasks are created with the book id as taskId (see createUploadParams), so this looks
     * up the import by the same key.
     */
    override fun containsImportingJobs(bookId: String): Boolean {
        return fileUploadBus.isTaskRunning(bookId)
    }

    override suspend fun createImportBook(
        importPrepareResultData: ImportPrepareResultData,
        isNotMemberLogin: Boolean,
    ): Book {
        ReaderLogger.debug(
            TAG,
            "createImportBook: isNotMemberLogin=$isNotMemberLogin, importPrepareResultData=$importPrepareResultData",
        )
        // One timestamp is read and reused for the order, update and create times, so a new book
        // sorts consistently.
        val currentTime = currentTimeMillisProvider.invoke()
        val bookId = ImportFileUtils.generateBookId()
        val shouldConvertBookFormat = bookFileLocalSource.shouldConvertExtension(importPrepareResultData.extension)
        // Builds the Book locally before any server call; it starts as LOCAL_PENDING with empty
        // remote fields (file URL, s3Id) that a later bind fills in.
        return Book(
            bookType = BookType.NORMAL,
            bookId = bookId,

            // metadata
            title = importPrepareResultData.title.takeIf { it.isNotBlank() } ?: importPrepareResultData.fileName,
            author = importPrepareResultData.author,
            cover = importPrepareResultData.coverFilePath,

            // source file
            sourceFileType = BookFileType.fromExtension(importPrepareResultData.extension),
            sourceFilePath = importPrepareResultData.localFilePath,
            sourceFileMd5 = importPrepareResultData.md5,
            bookFileUrl = "",
            sourceUrl = "",
            progress = "",

            bookStatus = getInitBookStatus(shouldConvertBookFormat = shouldConvertBookFormat),

            // sort
            orderTimeMillis = currentTime,
            updatedAtMillis = currentTime,
            createdAtMillis = currentTime,

            // runtime state
            localFilePath = if (shouldConvertBookFormat) {
                ""
            } else {
                importPrepareResultData.localFilePath
            },
            importState = getInitImportState(
                isNotMemberLogin = isNotMemberLogin,
                shouldConvertBookFormat = shouldConvertBookFormat,
            ),
            downloadState = DownloadState.Idle,
            s3Id = "",
            thirdPartyBookUrlMd5 = importPrepareResultData.thirdPartyBookUrlMd5.orEmpty(),

            // 导入相关
            bookSource = importPrepareResultData.bookSource,
            submittedFileName = importPrepareResultData.submittedFileName,

            bookSyncState = BookSyncState.LOCAL_PENDING,
        )
    }

    private fun getInitBookStatus(shouldConvertBookFormat: Boolean): BookStatus {
        return if (shouldConvertBookFormat) {
            // 需要再转换
            BookStatus.PENDING_CONVERSION
        } else {
            BookStatus.NORMAL
        }.also {
            ReaderLogger.debug(TAG, "getInitBookStatus: initBookStatus=$it")
        }
    }

    /**
     * Guests skip the server upload: a guest book that needs no conversion is GuestComplete at
     * once, while every other case starts Idle and waits for the import pipeline.
     */
    private fun getInitImportState(
        isNotMemberLogin: Boolean,
        shouldConvertBookFormat: Boolean,
    ): ImportState {
        return if (isNotMemberLogin) {
            ReaderLogger.debug(
                TAG,
                "getInitImportState: Guest login detected. isNotMemberLogin=$isNotMemberLogin, shouldConvertBookFormat=$shouldConvertBookFormat",
            )
            if (shouldConvertBookFormat) {
                ReaderLogger.debug(TAG, "getInitImportState: ImportState -> Idle (guest & needs convert)")
                ImportState.Idle
            } else {
                ReaderLogger.debug(TAG, "getInitImportState: ImportState -> GuestComplete (guest & no convert needed)")
                ImportState.GuestComplete
            }
        } else {
            ReaderLogger.debug(TAG, "getInitImportState: Member login detected. ImportState -> Idle")
            ImportState.Idle
        }.also {
            ReaderLogger.debug(TAG, "getInitImportState: initImportState final = $it")
        }
    }

    override suspend fun importBook(
        bookId: String,
        importPrepareResultData: ImportPrepareResultData,
    ): Flow<ImportProcessData> {
        // The outer channelFlow owns the emitter, and the inner one runs the import steps; each
        // step the inner flow yields is passed through the emitter, which forwards it to the
        // caller.
        return channelFlow {
            // Each step goes to the caller and, through the emitter, to the global upload progress
            // that the reader's upload for a feature (translation, sharing) waits on.
            val emit = ImportProgressEmitter(this, Ref.ObjectRef(), this@BookImportHandler)
            channelFlow {
                importBookFlow(
                    bookId = bookId,
                    resultData = importPrepareResultData,
                    producer = this,
                )
            }.collect { emit(it) }
        }
    }

    /**
     * True if the MD5 is still in the preparing set or any queued or running upload task has the
     * same MD5.
     */
    override fun isBookImportingByMd5(sourceFileMd5: String?): Boolean {
        // 检查预备阶段追踪集合 或 已经开始上传的任务总线
        return (sourceFileMd5 != null && preparingUserImportMd5Set.contains(sourceFileMd5)) ||
            fileUploadBus.containsTask { it.md5 == sourceFileMd5 }
    }

    override suspend fun prepareForImport(
        context: Context,
        importBookParams: IBookRepository.ImportBookParams,
    ): Flow<ImportPrepareProcessData> {
        // Cold flow: the preparation work runs again on each collection and emits its steps to the
        // collecting caller.
        return flow {
            prepareForImport(
                importBookParams = importBookParams,
                context = context,
                collector = this,
            )
        }
    }

    /**
     * Maps a step to overall percent: the file upload fills 1..94 and the later steps jump to
     * fixed values. Example: fileUploadProgress 50 gives 47, 0 gives 1 because of the lower bound,
     * 100 gives 94; Commit then shows 98 and BindFile 100.
     */
    internal fun stepToProgress(step: UploadStep, fileUploadProgress: Int = 0): Int {
        return when (step) {
            UploadStep.Idle, UploadStep.Waiting, UploadStep.Metadata -> 0
            UploadStep.Init -> 1
            UploadStep.Uploading -> (fileUploadProgress * 0.94).toInt().coerceIn(1, 95)
            UploadStep.Commit -> 98
            UploadStep.BindFile -> 100
        }
    }

    @VisibleForTesting
    internal fun createInitImportProcessData(
        bookId: String,
        importPrepareResultData: ImportPrepareResultData,
    ): ImportProcessData {
        // An import starts as Waiting at 0 percent, which matches what stepToProgress gives for
        // Waiting.
        return ImportProcessData(bookId, importPrepareResultData).apply {
            importState = ImportState.Waiting
            progress = 0
        }
    }

    internal fun createUploadParams(bookId: String, importPrepareResultData: ImportPrepareResultData): UploadFileParams {
        // Uploaded file name precedence is submittedFileName, then a non-empty title, then
        // fileName; e.g. empty submittedFileName and title "Dune" gives "Dune". Unlike
        // createImportBook, a blank but non-empty title is kept here.
        var fileName = importPrepareResultData.submittedFileName.orEmpty()
        if (fileName.isEmpty()) {
            fileName = importPrepareResultData.title.takeIf { it.isNotEmpty() } ?: importPrepareResultData.fileName
        }
        return UploadFileParams(
            taskId = bookId,
            localFilePath = importPrepareResultData.localFilePath,
            fileName = fileName,
            extension = importPrepareResultData.extension,
            fileSize = importPrepareResultData.fileSize,
            md5 = importPrepareResultData.md5,
            chunkSize = importPrepareResultData.chunkSize,
            chunkCount = importPrepareResultData.chunkCount,
        )
    }

    @VisibleForTesting
    internal suspend fun addBookMetadata(bookId: String, importPrepareResultData: ImportPrepareResultData): Book {
        // Title precedence for the server record: a non-blank reUploadBookTitle, then a non-blank
        // title, then the file name.
        val safeTitle = importPrepareResultData.reUploadBookTitle?.takeIf { it.isNotBlank() }
            ?: importPrepareResultData.title.takeIf { it.isNotBlank() }
            ?: importPrepareResultData.fileName

        ReaderLogger.debug(TAG, "addBookMetadata: bookId=$bookId, title=$safeTitle")
        val metadataRequest = AddBookMetadataRequest(
            bookId = bookId,
            source = getMetadataSource(importPrepareResultData.bookSource),
            title = safeTitle,
            sourceFileMd5 = importPrepareResultData.md5,
            groupId = importPrepareResultData.groupId,
        )

        // getOrThrow turns a failed API result into an exception, so the import flow sees failures
        // as throws rather than as values.
        val bookDTOs = bookApiDataSource.addBookMetadata(listOf(metadataRequest)).getOrThrow()
        val addedBookList = bookDTOs.map { bookDTO ->
            bookDTO.toBook(
                bookType = BookType.NORMAL,
                thirdPartyBookUrlMd5 = importPrepareResultData.thirdPartyBookUrlMd5,
                bookSource = importPrepareResultData.bookSource,
            )
        }
        ReaderLogger.debug(TAG, "addBookMetadata addedBookList=$addedBookList")
        // The request carries one book, so only the first returned entry is used; an empty list
        // means the server added nothing and the import is failed.
        if (addedBookList.isEmpty()) {
            val errorMsg = "metadata addedBookList is empty"
            ReaderLogger.error(TAG, "addBookMetadata: errorMsg=$errorMsg")
            throw Exception(errorMsg)
        }
        val addedBook = addedBookList[0]
        // The local book id replaces whatever id the mapped DTO carries, keeping the server result
        // tied to the local record.
        return addedBook.copy(bookId = bookId)
    }

    @VisibleForTesting
    internal suspend fun updateGlobalSafely(importData: ImportProcessData) {
        val event = UploadProgressEvent(
            localFilePath = importData.importPrepareResultData.localFilePath,
            importState = importData.importState,
            currentStep = importData.currentStep,
            progress = importData.progress,
            uploadedBookId = importData.addedBook?.bookId,
        )
        _uploadProgressEventFlow.emit(event)
    }

    /**
     * Only user imports and third-party sources can be sent as metadata; any other BookSource
     * throws IllegalArgumentException, which fails the import.
     */
    private fun getMetadataSource(bookSource: BookSource): Int {
        return when (bookSource) {
            BookSource.UserImport -> AddBookRequest.AddBookSource.USER_IMPORT.value
            is BookSource.ThirdPartySource -> AddBookRequest.AddBookSource.THIRD_PARTY_SOURCE.value
            else -> {
                val errorMsg = "unsupported metadata source: $bookSource"
                ReaderLogger.error(TAG, "getMetadataSource: $errorMsg")
                throw IllegalArgumentException(errorMsg)
            }
        }
    }

    @VisibleForTesting
    internal suspend fun bindBookFile(bookId: String, fileId: String, importPrepareResultData: ImportPrepareResultData): Book {
        ReaderLogger.debug(TAG, "bindBookFile: bookId=$bookId, fileId=$fileId")
        val bindBookFileRequest = BindBookFileRequest(
            bookId = bookId,
            fileId = fileId,
        )
        return bookApiDataSource.bindBookFile(bindBookFileRequest).getOrThrow()
            .toBook(
                bookType = BookType.NORMAL,
                thirdPartyBookUrlMd5 = importPrepareResultData.thirdPartyBookUrlMd5,
                bookSource = importPrepareResultData.bookSource,
            )
            .copy(bookId = bookId)
    }
}
