/*
 * Runs a web import session over a socket client: it asks the server to create or resume a
 * session, tracks pairing, upload and ready events per transfer, then downloads each ready file
 * into the cache and hands it either to the book repository or to the reader's saved font list.
 * Socket states and socket events reach handleSocketState and handleSocketEvent through two
 * collectors started in init. Those handlers mutate transferMap and then publish a new
 * WebImportRepositoryState through emitTransfers or updateSessionState. transferMap,
 * progressUiSnapshots and the two job maps are shared by the socket handlers, the download and
 * import coroutines and the public methods. A session begins with startSession; closeSession and
 * refreshOrRestartSession both cancel local jobs before resetting state.
 */
package com.solviria.app.data.repository.webimport

import android.content.Context
import android.net.Uri
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.data.datasource.remote.webimport.WebImportSocketClient
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.webimport.WebImportClientEventType
import com.solviria.app.data.model.domain.webimport.WebImportReceiverType
import com.solviria.app.data.model.domain.webimport.WebImportRepositoryState
import com.solviria.app.data.model.domain.webimport.WebImportServerEventType
import com.solviria.app.data.model.domain.webimport.WebImportSessionState
import com.solviria.app.data.model.domain.webimport.WebImportSocketEvent
import com.solviria.app.data.model.domain.webimport.WebImportSocketState
import com.solviria.app.data.model.domain.webimport.WebImportTransfer
import com.solviria.app.data.model.domain.webimport.WebImportTransferState
import com.solviria.app.data.model.domain.webimport.WebImportType
import com.solviria.app.data.model.dto.webimport.WebImportPayloadDTO
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.resource.R
import download.DownloaderProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs

/** 负责会话编排、离散状态维护和文件导入落地。 */
class WebImportRepository(
    private val appContext: Context,
    private val coroutineScope: CoroutineScope,
    private val socketManager: WebImportSocketClient,
    private val bookRepository: IBookRepository,
    private val downloader: IDownloader = DownloaderProvider.get(),
) : IWebImportRepository {
    /**
     * Each handler replaces the whole value with a modified copy rather than mutating it, so
     * sessionState and the transfer list are published together.
     */
    private val _state = MutableStateFlow(WebImportRepositoryState())
    override val state: StateFlow<WebImportRepositoryState> = _state.asStateFlow()

    private var socketCollectJob: Job? = null
    private var eventCollectJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Set once the server has created a session or the socket reports Reconnecting. On the next
     * Connected state it makes handleSocketState send SESSION_RESUME instead of SESSION_CREATE;
     * clearSession resets it to false.
     */
    private var shouldResumeOnConnected = false

    /**
     * Keyed by transferId in insertion order, so emitTransfers publishes transfers in the order
     * they were first seen. Finished entries stay in the map until clearSession empties it.
     */
    internal val transferMap = LinkedHashMap<String, WebImportTransfer>()
    /**
     * Last values published for each transfer, used by shouldEmitProgressUpdate as the baseline
     * for throttling progress emissions.
     */
    private val progressUiSnapshots = LinkedHashMap<String, ProgressUiSnapshot>()

    /**
     * Holds one download collector per transferId; a new download for the same id cancels the
     * earlier one first.
     */
    private val downloadJobs = LinkedHashMap<String, Job>()
    /**
     * Holds the per-transfer coroutine that either waits for a book import result or performs a
     * font import; font jobs remove their own entry when they finish.
     */
    internal val importWatchJobs = LinkedHashMap<String, Job>()
    /**
     * Source of createdOrder. It is incremented only when buildTransfer meets a new transferId and
     * is reset to 0 by clearSession, so the first transfer of a session gets 1.
     */
    private var transferOrder = 0L

    init {
        // Collection starts at construction, so socket states are handled even before startSession
        // is called.
        observeSocket()
    }

    /**
     * Merges the event payload over any stored entry: a non-null payload field wins, otherwise the
     * stored value is kept, then a default. The state is never taken from the payload; an existing
     * transfer keeps its state and a new one gets fallbackState.
     */
    private fun buildTransfer(
        event: WebImportSocketEvent,
        fallbackState: WebImportTransferState = WebImportTransferState.Created,
    ): WebImportTransfer? {
        val payload = event.payload
        // A payload without a transferId cannot be keyed, so it yields null and callers drop the
        // event.
        val transferId = payload.transferId ?: return null
        val current = transferMap[transferId]
        return WebImportTransfer(
            transferId = transferId,
            importType = payload.importType?.let(WebImportType::fromValue)
                ?: current?.importType
                ?: _state.value.importType,
            fileName = payload.fileName ?: current?.fileName.orEmpty(),
            fileSize = payload.fileSize ?: current?.fileSize ?: 0L,
            fileType = getFileType(payload.fileName) ?: current?.fileType,
            receiverType = (WebImportReceiverType.fromValue(payload.receiverType)
                .takeIf { it != WebImportReceiverType.UNKNOWN } ?: current?.receiverType)
                ?: WebImportReceiverType.UNKNOWN,
            progress = payload.progress ?: current?.progress ?: 0,
            state = current?.state ?: fallbackState,
            fileId = payload.fileId ?: current?.fileId,
            fileHash = payload.fileHash ?: current?.fileHash,
            tempFileId = payload.tempFileId ?: current?.tempFileId,
            downloadUrl = payload.downloadUrl ?: current?.downloadUrl,
            expireAt = payload.expireAt ?: current?.expireAt,
            errorCode = payload.errorCode ?: current?.errorCode,
            errorMessage = payload.errorMessage ?: current?.errorMessage,
            createdOrder = current?.createdOrder ?: ++transferOrder,
            localFilePath = current?.localFilePath,
            downloadedBytes = current?.downloadedBytes ?: 0L,
            totalBytes = current?.totalBytes ?: (payload.fileSize ?: 0L),
            speedBytesPerSecond = current?.speedBytesPerSecond ?: 0L,
        )
    }

    /**
     * Streams the file in DEFAULT_BUFFER_SIZE chunks and returns the 32-character hex MD5, or null
     * if opening or reading the file throws.
     */
    private fun calculateFileMd5(file: File): String? {
        return runCatching {
            MessageDigest.getInstance("MD5").run {
                file.inputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read = input.read(buffer)
                    while (read != -1) {
                        update(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
                // Each byte becomes two lowercase hex digits, matching the form in which font
                // hashes are compared and saved.
                digest().joinToString("") { byte ->
                    "%02x".format(byte)
                }
            }
        }.getOrNull()
    }

    /** 清除当前会话和传输状态，用于关闭会话和重启会话前重置。 */
    private fun clearSession(importType: WebImportType = _state.value.importType) {
        // No jobs are cancelled here; both callers run closeLocalTasks first. Clearing the flag
        // makes the next Connected state send SESSION_CREATE instead of resuming the old session.
        shouldResumeOnConnected = false
        transferMap.clear()
        progressUiSnapshots.clear()
        transferOrder = 0L
        // Replaces the whole state, dropping sessionId, sessionToken and transfers while keeping
        // importType.
        _state.value = WebImportRepositoryState(importType = importType)
    }

    /**
     * Cancels the heartbeat and every download and import-watch coroutine, then empties both job
     * maps.
     */
    private fun closeLocalTasks() {
        stopHeartbeat()
        downloadJobs.values.forEach { job -> job.cancel() }
        downloadJobs.clear()
        importWatchJobs.values.forEach { job -> job.cancel() }
        importWatchJobs.clear()
        // The downloader is also asked to cancel every task tagged DOWNLOAD_TAG, which is the tag
        // every download here starts with.
        downloader.cancelByTag(DOWNLOAD_TAG)
    }

    private fun downloadTransferFile(transfer: WebImportTransfer) {
        // A missing or empty URL fails the transfer with EMPTY_DOWNLOAD_URL before any directory
        // or job is touched.
        val downloadUrl = transfer.downloadUrl?.takeIf(String::isNotEmpty)
        if (downloadUrl.isNullOrEmpty()) {
            markTransferFailed(transfer.transferId, "EMPTY_DOWNLOAD_URL", "downloadUrl is empty")
            return
        }
        // Restarting a download for the same transfer, e.g. from retryTransfer, cancels the
        // earlier collector so that only one collector updates the entry.
        downloadJobs[transfer.transferId]?.cancel()

        val importBaseDir = File(appContext.cacheDir, "web_import")
        // Files are placed in cacheDir/web_import/<sessionId>/<transferId>/, which keeps sessions
        // and transfers apart.
        val downloadDir = File(importBaseDir, "${_state.value.sessionId}/${transfer.transferId}")
        // File(...).name drops any directory part of the sent name, e.g. "../../a.epub" becomes
        // "a.epub"; an empty name, "." or ".." falls back to the transferId.
        val fileName = File(transfer.fileName).name
            .takeUnless { name -> name.isEmpty() || name == "." || name == ".." }
            ?: transfer.transferId
        // The transfer directory and the final file must both resolve strictly inside their parent
        // after canonicalisation; otherwise the transfer fails with INVALID_FILE_PATH.
        if (!isInsideDir(importBaseDir, downloadDir) || !isInsideDir(downloadDir, File(downloadDir, fileName))) {
            markTransferFailed(transfer.transferId, "INVALID_FILE_PATH", "invalid download file path")
            return
        }

        val params = IDownloader.DownloadParams(
            uniqueId = transfer.transferId,
            fileUrl = downloadUrl,
            downloadDir = downloadDir,
            downloadFileName = fileName,
            useRangeDownload = true,
            tag = DOWNLOAD_TAG,
            priority = IDownloader.DownloadPriority.HIGH,
        )
        // The entry is set to Downloading and published before the collector starts, so the UI
        // leaves Ready at once.
        transferMap[transfer.transferId] = transfer.copy(state = WebImportTransferState.Downloading)
        emitTransfers(WebImportSessionState.Transferring)
        downloadJobs[transfer.transferId] = coroutineScope.launch {
            downloader.download(params).collect { event ->
                when (event) {
                    is IDownloader.DownloadEvent.Progress -> {
                        // Reads the latest map entry instead of the captured transfer so that
                        // fields changed in the meantime are kept; the captured copy is used only
                        // if the entry is gone.
                        val current = transferMap[transfer.transferId] ?: transfer
                        val updated = current.copy(
                            progress = event.percent,
                            downloadedBytes = event.downloaded,
                            totalBytes = event.total,
                            speedBytesPerSecond = event.speedBytesPerSecond,
                            state = WebImportTransferState.Downloading,
                        )
                        transferMap[transfer.transferId] = updated
                        // The map is updated on every progress event, but the state is published
                        // only when shouldEmitProgressUpdate lets the update through.
                        if (shouldEmitProgressUpdate(updated)) {
                            emitTransfers(WebImportSessionState.Transferring)
                        }
                    }

                    is IDownloader.DownloadEvent.Completed -> {
                        val current = transferMap[transfer.transferId] ?: transfer
                        // Uses the totalBytes reported by the downloader when it is positive, else
                        // the announced fileSize, and records that value as both downloaded and
                        // total so the bar shows full.
                        val finalSize = if (current.totalBytes > 0L) current.totalBytes else current.fileSize
                        importDownloadedTransfer(
                            current.copy(
                                progress = 100,
                                state = WebImportTransferState.Importing,
                                localFilePath = event.filePath,
                                downloadedBytes = finalSize,
                                totalBytes = finalSize,
                            ),
                        )
                    }

                    is IDownloader.DownloadEvent.Failed -> {
                        // Download failures carry no error code, only the downloader's message.
                        markTransferFailed(
                            transfer.transferId,
                            null,
                            event.errorMessage,
                        )
                    }

                    // Cancelled and Idle leave the entry untouched, still in Downloading.
                    IDownloader.DownloadEvent.Cancelled, IDownloader.DownloadEvent.Idle -> Unit
                }
            }
        }
    }

    /**
     * Canonical paths resolve "..", and the base path gets a separator appended:
     * "/c/web_import2/x" is not inside "/c/web_import", and a directory is not inside itself. If
     * canonicalisation throws, the target counts as outside.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        return runCatching {
            target.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)
        }.getOrDefault(false)
    }

    /**
     * Publishes a snapshot list of all transfers with the given session state and records every
     * transfer as the new throttle baseline, so any publish resets the timer for all of them.
     */
    internal fun emitTransfers(sessionState: WebImportSessionState) {
        val transfers = transferMap.values.toList()
        _state.value = _state.value.copy(
            sessionState = sessionState,
            transfers = transfers,
        )
        rememberProgressUiSnapshots(transfers)
    }


    /**
     * Matches against the current value of the repository's display book list, comparing
     * sourceFileMd5 without regard to case; a null or empty hash never matches.
     */
    private fun findImportedBookByFileHash(fileHash: String?): Book? {
        if (fileHash.isNullOrEmpty()) return null
        return bookRepository.getAllDisplayBookListWrapperFlow().value.books.firstOrNull { book ->
            book.sourceFileMd5.equals(fileHash, ignoreCase = true)
        }
    }

    /**
     * Returns the upper-cased text after the last dot, e.g. " notes.txt " gives "TXT"; a null
     * name, a name with no dot or one ending in a dot gives null.
     */
    private fun getFileType(fileName: String?): String? {
        return fileName
            ?.trim()
            ?.substringAfterLast('.', "")
            ?.takeIf { suffix -> suffix.isNotEmpty() && suffix != fileName?.trim() }
            ?.uppercase(Locale.ROOT)
    }

    private fun handleFileReady(event: WebImportSocketEvent) {
        // buildTransfer keeps an existing state, so the copies below force Ready with progress 0
        // even if upload progress had reached 100.
        val transfer = buildTransfer(event, WebImportTransferState.Ready) ?: return
        // Fills in a receiver type from fileId or downloadUrl when the payload did not give one.
        val resolvedTransfer = transfer.copy(receiverType = resolveReceiverType(transfer))
        val queuedTransfer = resolvedTransfer.copy(
            state = WebImportTransferState.Ready,
            progress = 0,
        )
        transferMap[queuedTransfer.transferId] = queuedTransfer
        emitTransfers(WebImportSessionState.Transferring)

        // USER and GUEST files are downloaded the same way; the receiver type only decides later
        // whether DOWNLOAD_COMPLETE is sent back.
        when (resolvedTransfer.receiverType) {
            WebImportReceiverType.USER, WebImportReceiverType.GUEST -> downloadTransferFile(queuedTransfer)
            WebImportReceiverType.UNKNOWN -> markTransferFailed(
                transferId = queuedTransfer.transferId,
                errorCode = "UNKNOWN_RECEIVER",
                errorMessage = "Unknown receiver type",
            )
        }
    }

    /**
     * The session id, token and transfers stay unchanged; a missing pairing code is stored as an
     * empty string.
     */
    private fun handlePairingCodeRefreshed(event: WebImportSocketEvent) {
        val payload = event.payload
        _state.value = _state.value.copy(
            importType = payload.importType?.let(WebImportType::fromValue) ?: _state.value.importType,
            sessionState = WebImportSessionState.WaitingBind(
                pairingCode = payload.pairingCode.orEmpty(),
                expireAt = payload.expireAt,
            ),
        )
    }

    private fun handleSessionCreated(event: WebImportSocketEvent) {
        val payload = event.payload
        // From this point, a reconnect resumes this session instead of creating a new one.
        shouldResumeOnConnected = true
        _state.value = _state.value.copy(
            importType = payload.importType?.let(WebImportType::fromValue) ?: _state.value.importType,
            sessionState = WebImportSessionState.WaitingBind(
                pairingCode = payload.pairingCode.orEmpty(),
                expireAt = payload.expireAt,
            ),
            sessionId = payload.sessionId ?: _state.value.sessionId,
            sessionToken = payload.sessionToken ?: _state.value.sessionToken,
        )
        // Transfers listed in the payload are merged in and published together with the
        // WaitingBind state that was just set.
        mergeActiveTransfers(payload.activeTransfers)
        // Restarts the 30-second heartbeat, cancelling any earlier one.
        startHeartbeat()
    }

    internal fun handleSocketEvent(event: WebImportSocketEvent) {
        ReaderLogger.debug(TAG, "handleSocketEvent: type=${event.type}, raw=${event.rawType}")
        when (event.type) {
            WebImportServerEventType.SESSION_CREATED -> handleSessionCreated(event)

            WebImportServerEventType.PAIRING_CODE_REFRESHED -> handlePairingCodeRefreshed(event)

            WebImportServerEventType.WEB_BOUND -> {
                _state.value = _state.value.copy(
                    importType = event.payload.importType?.let(WebImportType::fromValue) ?: _state.value.importType,
                )
                // After a web client binds, the session becomes Transferring if any transfer is
                // still in progress, otherwise PairedIdle.
                updateSessionState(resolveActiveSessionState())
            }

            WebImportServerEventType.TRANSFER_CREATED -> upsertTransferCreated(event)

            WebImportServerEventType.UPLOAD_PROGRESS -> {
                updateUploadProgress(event)
            }

            WebImportServerEventType.FILE_READY -> handleFileReady(event)

            WebImportServerEventType.TRANSFER_FAILED -> handleTransferFailed(event)

            // Expiry and close stop the heartbeat but keep the session id, token and transfers;
            // only closeSession or a restart clears them.
            WebImportServerEventType.SESSION_EXPIRED -> {
                stopHeartbeat()
                updateSessionState(WebImportSessionState.Expired(event.payload.errorMessage))
            }

            WebImportServerEventType.SESSION_CLOSED -> {
                stopHeartbeat()
                updateSessionState(WebImportSessionState.Closed(event.payload.errorMessage))
            }

            WebImportServerEventType.UNKNOWN -> {
                ReaderLogger.warn(TAG, "unknown event: ${event.rawType}")
            }
        }
    }

    internal fun handleSocketState(socketState: WebImportSocketState) {
        when (socketState) {
            WebImportSocketState.Idle -> Unit

            WebImportSocketState.Connecting -> updateSessionState(WebImportSessionState.Connecting)

            WebImportSocketState.Connected -> {
                val current = _state.value
                // A resume needs the flag plus both credentials. Otherwise, as on a first connect
                // or after clearSession, a new session is requested for the current importType.
                if (shouldResumeOnConnected && current.sessionId != null && current.sessionToken != null) {
                    socketManager.send(
                        event = WebImportClientEventType.SESSION_RESUME,
                        sessionId = current.sessionId,
                        sessionToken = current.sessionToken,
                    )
                } else {
                    socketManager.send(
                        event = WebImportClientEventType.SESSION_CREATE,
                        clientType = "APP",
                        importType = current.importType,
                    )
                }
            }

            is WebImportSocketState.Reconnecting -> {
                // Set here as well, so the Connected state that follows a reconnect sends
                // SESSION_RESUME rather than SESSION_CREATE.
                shouldResumeOnConnected = true
                updateSessionState(WebImportSessionState.Reconnecting)
            }

            is WebImportSocketState.Error -> {
                // The throwable or its message may be null, which gives Error(null).
                updateSessionState(WebImportSessionState.Error(socketState.throwable?.message))
            }
        }
    }

    private fun handleTransferFailed(event: WebImportSocketEvent) {
        val transferId = event.payload.transferId ?: return
        val existing = transferMap[transferId]
        // A failure report that arrives after the local import succeeded is ignored, so a finished
        // transfer does not turn back to Failed.
        if (existing?.state == WebImportTransferState.Success) return
        markTransferFailed(
            transferId = transferId,
            errorCode = event.payload.errorCode,
            errorMessage = event.payload.errorMessage,
        )
    }

    /**
     * Checks the local file, then either reports an already imported book or starts a watcher on
     * book updates and calls importBooks, so the import result is matched back to this transfer.
     */
    private fun importDownloadedBook(downloaded: WebImportTransfer) {
        val filePath = downloaded.localFilePath
        if (filePath.isNullOrEmpty()) {
            markTransferFailed(downloaded.transferId, "EMPTY_LOCAL_FILE", "local file path is empty")
            return
        }
        // The code treats a null result from resolveSupportedImportType as an unsupported format.
        if (BookFileType.resolveSupportedImportType("", File(filePath).extension) == null) {
            markTransferFailed(downloaded.transferId, "UNSUPPORTED_EXTENSION", "unsupported book extension")
            return
        }
        // A transfer sent without a hash takes the downloaded file's, so that its book is found
        // (the shelf keeps the app's own copy of the file, never the downloaded path).
        val transfer = if (downloaded.fileHash.isNullOrEmpty()) downloaded.copy(fileHash = calculateFileMd5(File(filePath))) else downloaded

        // The entry is stored with the hash, which may have just been computed, so later matching
        // and retries use it.
        transferMap[transfer.transferId] = transfer.copy(state = WebImportTransferState.Importing)
        emitTransfers(WebImportSessionState.Transferring)
        val uri = Uri.fromFile(File(filePath))
        // A book with the same hash already in the display list counts as success with that book,
        // and the file is not imported again.
        val importedBook = findImportedBookByFileHash(transfer.fileHash)
        if (importedBook != null) {
            ToastUtils.showShort(R.string.str_file_already_imported)
            markTransferSuccess(transfer.transferId, importedBook)
            // Only GUEST receivers get a DOWNLOAD_COMPLETE message, which carries the transfer's
            // tempFileId.
            if (transfer.receiverType == WebImportReceiverType.GUEST) {
                sendDownloadComplete(transfer)
            }
            return
        }
        // Any earlier watcher for this transfer is cancelled before the new one is launched.
        importWatchJobs[transfer.transferId]?.cancel()
        importWatchJobs[transfer.transferId] = coroutineScope.launch {
            bookRepository.getUpdateBookFlow().collect { book ->
                if (!book.matchesImportTransfer(transfer, filePath)) {
                    return@collect
                }
                // Only Failed and a completed import end the watch; intermediate import states
                // keep it collecting.
                when (val importState = book.importState) {
                    is ImportState.Failed -> {
                        markTransferFailed(
                            transferId = transfer.transferId,
                            errorCode = null,
                            errorMessage = importState.msg,
                        )
                        // The watcher cancels itself after reporting, so later updates for the
                        // same book cannot change the result; its map entry stays until it is
                        // replaced or closeLocalTasks clears it.
                        importWatchJobs[transfer.transferId]?.cancel()
                    }

                    else -> {
                        if (book.isImportStateComplete) {
                            markTransferSuccess(
                                transferId = transfer.transferId,
                                book = book,
                            )
                            if (transfer.receiverType == WebImportReceiverType.GUEST) {
                                sendDownloadComplete(transfer)
                            }
                            importWatchJobs[transfer.transferId]?.cancel()
                        }
                    }
                }
            }
        }
        // Imports through the user-import parameters, using a file URI that points to the
        // downloaded copy in the cache.
        bookRepository.importBooks(
            context = appContext,
            paramsList = listOf(IBookRepository.ImportBookParams.createUserImportParams(appContext, uri)),
        )
    }

    /**
     * Unlike a book, a font is imported entirely inside the watch job: hash, duplicate check, move
     * into the font directory, then append to the saved font list.
     */
    private fun importDownloadedFont(transfer: WebImportTransfer) {
        val filePath = transfer.localFilePath
        if (filePath.isNullOrEmpty()) {
            markTransferFailed(transfer.transferId, "EMPTY_LOCAL_FILE", "local file path is empty")
            return
        }

        val sourceFile = File(filePath)
        // The extension is resolved and checked before any state change; an unsupported one fails
        // with UNSUPPORTED_EXTENSION.
        val fontType = resolveFontExtension(transfer, sourceFile)
        if (fontType == null) {
            markTransferFailed(transfer.transferId, "UNSUPPORTED_EXTENSION", "unsupported font extension")
            return
        }

        transferMap[transfer.transferId] = transfer.copy(state = WebImportTransferState.Importing)
        emitTransfers(WebImportSessionState.Transferring)
        importWatchJobs[transfer.transferId]?.cancel()
        importWatchJobs[transfer.transferId] = coroutineScope.launch {
            // Web 字体文件直接写入字体库共享目录，再把元数据追加到统一的字体设置中。
            try {
                // The hash of the actual file is preferred; the announced fileHash, lowercased, is
                // used only when reading the file fails.
                val fileMd5 = calculateFileMd5(sourceFile) ?: transfer.fileHash?.lowercase()
                if (fileMd5.isNullOrBlank()) {
                    markTransferFailed(transfer.transferId, "EMPTY_FILE_HASH", "font file hash is empty")
                    return@launch
                }

                val existingFonts = ReaderPreference.loadFonts()
                // Fonts are deduplicated by MD5 against the saved list. A duplicate counts as
                // success with no book, and the downloaded file stays where it is.
                val duplicated = existingFonts.any { font ->
                    font.md5.equals(fileMd5, ignoreCase = true)
                }
                if (duplicated) {
                    markTransferSuccess(transfer.transferId, null)
                    if (transfer.receiverType == WebImportReceiverType.GUEST) {
                        sendDownloadComplete(transfer)
                    }
                    return@launch
                }

                // The display name is the file name without its last extension, e.g. "Serif
                // Bold.ttf" becomes "Serif Bold".
                val font = ReaderFont.createImportedFont(
                    fontName = transfer.fileName.substringBeforeLast('.'),
                    md5 = fileMd5,
                    extension = fontType,
                    importedAt = System.currentTimeMillis(),
                    source = ReaderFont.FontSource.IMPORTED_WEB,
                )
                // The target path comes from the new font's fontRelativePath under FONTS_DIR.
                val targetFile = File(ReaderFont.FONTS_DIR, font.fontRelativePath)
                val moved = moveDownloadedFont(sourceFile, targetFile)
                if (!moved) {
                    markTransferFailed(transfer.transferId, "SAVE_FONT_FAILED", "save imported font failed")
                    return@launch
                }

                // The metadata is saved only after the file is in place, so a failed move leaves
                // the font list unchanged.
                ReaderPreference.saveFonts(existingFonts + font)
                markTransferSuccess(transfer.transferId, null)
                if (transfer.receiverType == WebImportReceiverType.GUEST) {
                    sendDownloadComplete(transfer)
                }
            } finally {
                // Runs on success, on failure, on early return and on cancellation, so a font job
                // is removed from the map whenever it ends.
                importWatchJobs.remove(transfer.transferId)
            }
        }
    }

    /**
     * Dispatches by importType. Callers pass a transfer whose localFilePath is already set.
     */
    internal fun importDownloadedTransfer(transfer: WebImportTransfer) {
        when (transfer.importType) {
            WebImportType.BOOK -> importDownloadedBook(transfer)
            WebImportType.FONT -> importDownloadedFont(transfer)
        }
    }

    internal fun markTransferFailed(
        transferId: String,
        errorCode: String?,
        errorMessage: String?,
    ) {
        // Unknown ids are ignored. Both the code and the message are replaced, so a null argument
        // clears an earlier value.
        val current = transferMap[transferId] ?: return
        transferMap[transferId] = current.copy(
            state = WebImportTransferState.Failed,
            errorCode = errorCode,
            errorMessage = errorMessage,
        )
        // The session state is recomputed, so when the last active transfer fails the session
        // moves to PairedIdle.
        emitTransfers(resolveActiveSessionState())
    }

    /**
     * Ignores unknown ids, sets progress to 100 and clears the error fields; book is null for font
     * transfers.
     */
    internal fun markTransferSuccess(transferId: String, book: Book?) {
        val current = transferMap[transferId] ?: return
        ReaderLogger.debug(TAG, "markTransferSuccess: transferId=$transferId, bookId=${book?.bookId}")
        transferMap[transferId] = current.copy(
            fileType = book?.sourceFileType?.extension?.ifBlank { null } ?: current.fileType,
            progress = 100,
            state = WebImportTransferState.Success,
            errorCode = null,
            errorMessage = null,
        )
        emitTransfers(resolveActiveSessionState())
    }

    /**
     * 导入結果同步需要确认这条完成事件属于当前传输，而非同路径下的其它书籍。
     */
    internal fun Book.matchesImportTransfer(
        transfer: WebImportTransfer,
        originalPath: String?,
    ): Boolean {
        // When a hash is known, only the hash is compared, so two books from the same path are
        // told apart. Without a hash, a book matches if either its source path or its local path
        // equals the downloaded path.
        return if (!transfer.fileHash.isNullOrEmpty()) {
            sourceFileMd5.equals(transfer.fileHash, ignoreCase = true)
        } else {
            sourceFilePath == originalPath || localFilePath == originalPath
        }
    }

    /**
     * Each DTO is wrapped in a synthetic TRANSFER_CREATED event so that buildTransfer can merge
     * it. Unlike upsertTransferCreated, this overwrites existing entries with the merged result.
     */
    private fun mergeActiveTransfers(activeTransfers: List<WebImportPayloadDTO>?) {
        activeTransfers.orEmpty().forEach { payload ->
            val event = WebImportSocketEvent(
                type = WebImportServerEventType.TRANSFER_CREATED,
                rawType = WebImportServerEventType.TRANSFER_CREATED.value,
                payload = payload,
            )
            buildTransfer(event)?.also {
                transferMap[it.transferId] = it
            }
        }
        // Publishes with the current session state rather than Transferring, even when the list is
        // empty.
        emitTransfers(_state.value.sessionState)
    }

    /**
     * 把下载的字体文件移动到目标位置，重命名失败时改为复制后删除源文件。
     */
    private fun moveDownloadedFont(sourceFile: File, targetFile: File): Boolean {
        // Any exception, such as a failed copy, makes the result false. When the source and target
        // are the same path, nothing is moved and the result is true.
        return runCatching {
            targetFile.parentFile?.mkdirs()
            if (sourceFile.absolutePath != targetFile.absolutePath) {
                // renameTo can fail, for example across file systems. The fallback copies with
                // overwrite and then deletes the source without checking whether the delete
                // worked.
                if (!sourceFile.renameTo(targetFile)) {
                    sourceFile.copyTo(targetFile, overwrite = true)
                    sourceFile.delete()
                }
            }
        }.isSuccess
    }

    private fun observeSocket() {
        // Cancels earlier collectors so that repeated calls do not leave two handlers on one
        // stream.
        socketCollectJob?.cancel()
        eventCollectJob?.cancel()
        socketCollectJob = coroutineScope.launch {
            socketManager.state.collect(::handleSocketState)
        }
        eventCollectJob = coroutineScope.launch {
            socketManager.events.collect(::handleSocketEvent)
        }
    }

    /**
     * A single timestamp, taken once per call, is shared by all transfers.
     */
    private fun rememberProgressUiSnapshots(transfers: List<WebImportTransfer>) {
        val now = System.currentTimeMillis()
        transfers.forEach { transfer ->
            progressUiSnapshots[transfer.transferId] = ProgressUiSnapshot(
                emittedAtMillis = now,
                progress = transfer.progress,
                state = transfer.state,
                downloadedBytes = transfer.downloadedBytes,
                speedBytesPerSecond = transfer.speedBytesPerSecond,
            )
        }
    }

    /**
     * Created through Importing count as active; Failed, Success and any other state do not. For
     * example, one Success and one Downloading transfer give Transferring, while two Failed
     * transfers give PairedIdle.
     */
    private fun resolveActiveSessionState(): WebImportSessionState {
        val hasActiveTransfer = transferMap.values.any { transfer ->
            when (transfer.state) {
                WebImportTransferState.Created,
                WebImportTransferState.Uploading,
                WebImportTransferState.Ready,
                WebImportTransferState.Downloading,
                WebImportTransferState.Importing,
                -> true
                else -> false
            }
        }
        return if (hasActiveTransfer) {
            WebImportSessionState.Transferring
        } else {
            // 没有进行中的传输时回到已配对空闲状态
            WebImportSessionState.PairedIdle
        }
    }

    private fun resolveFontExtension(transfer: WebImportTransfer, sourceFile: File): String? {
        // fileType from buildTransfer is upper case, hence the lowercasing, so "Serif.TTF" gives
        // "ttf" and is accepted. A present fileType wins even when unsupported: "ZIP" yields null
        // without trying the file's own extension.
        val extension = transfer.fileType
            ?.lowercase()
            ?: sourceFile.extension.lowercase().takeIf { value -> value.isNotBlank() }
            ?: transfer.fileName.substringAfterLast('.', "").lowercase().takeIf { value -> value.isNotBlank() }
        return extension?.takeIf { value -> value in SUPPORTED_FONT_EXTENSIONS }
    }

    /**
     * An explicit receiver type wins; otherwise a fileId implies USER, and a downloadUrl alone
     * implies GUEST.
     */
    private fun resolveReceiverType(transfer: WebImportTransfer): WebImportReceiverType {
        return when {
            transfer.receiverType != WebImportReceiverType.UNKNOWN -> transfer.receiverType
            !transfer.fileId.isNullOrEmpty() -> WebImportReceiverType.USER
            !transfer.downloadUrl.isNullOrEmpty() -> WebImportReceiverType.GUEST
            else -> WebImportReceiverType.UNKNOWN
        }
    }

    /**
     * Sends the credentials in the state at the moment of the call, not those in place when the
     * download started.
     */
    internal fun sendDownloadComplete(transfer: WebImportTransfer) {
        val current = _state.value
        socketManager.send(
            event = WebImportClientEventType.DOWNLOAD_COMPLETE,
            sessionId = current.sessionId,
            sessionToken = current.sessionToken,
            transferId = transfer.transferId,
            tempFileId = transfer.tempFileId,
        )
    }

    /** Repository 会频繁收到 download Progress，这里负责裁剪真正需要广播到 UI 的更新。 */
    internal fun shouldEmitProgressUpdate(transfer: WebImportTransfer): Boolean {
        // The first progress for a transfer, a state change, and reaching 100 always publish;
        // otherwise any single threshold is enough. For example, 200 ms after publishing 40%, an
        // update still at 40% with 300 KiB more downloaded and a speed change of 100 KiB is
        // dropped, but 41% is published.
        val previous = progressUiSnapshots[transfer.transferId] ?: return true
        if (previous.state != transfer.state) return true
        if (transfer.progress >= 100) return true

        val elapsedEnough = System.currentTimeMillis() - previous.emittedAtMillis >= PROGRESS_UI_EMIT_INTERVAL_MILLIS
        val progressEnough = abs(transfer.progress - previous.progress) >= PROGRESS_UI_MIN_PROGRESS_DELTA
        val bytesEnough = abs(transfer.downloadedBytes - previous.downloadedBytes) >= PROGRESS_UI_MIN_BYTES_DELTA
        val speedEnough = abs(transfer.speedBytesPerSecond - previous.speedBytesPerSecond) >= PROGRESS_UI_MIN_SPEED_DELTA
        return elapsedEnough || progressEnough || bytesEnough || speedEnough
    }

    /**
     * The first heartbeat goes out 30 s after the start. Credentials are read fresh on each beat,
     * and the loop ends only when the job is cancelled.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = coroutineScope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MILLIS)
                val current = _state.value
                socketManager.send(
                    event = WebImportClientEventType.HEARTBEAT,
                    sessionId = current.sessionId,
                    sessionToken = current.sessionToken,
                )
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun updateSessionState(sessionState: WebImportSessionState) {
        // Only sessionState changes; transfers and progress snapshots stay as they are.
        _state.value = _state.value.copy(sessionState = sessionState)
    }

    private fun updateUploadProgress(event: WebImportSocketEvent) {
        val transferId = event.payload.transferId ?: return
        // For a transfer not yet seen, one is built from the payload; it is stored only if it
        // passes the check below.
        val current = transferMap[transferId] ?: buildTransfer(event) ?: return
        if (current.canIgnoreUploadProgress()) return

        // A missing progress value keeps the old one, and out-of-range values are clamped, e.g.
        // 120 becomes 100 and -5 becomes 0.
        val updated = current.copy(
            progress = (event.payload.progress ?: current.progress).coerceIn(0, 100),
            state = WebImportTransferState.Uploading,
        )
        transferMap[transferId] = updated
        if (shouldEmitProgressUpdate(updated)) {
            emitTransfers(WebImportSessionState.Transferring)
        }
    }

    /**
     * A duplicate TRANSFER_CREATED does not reset an existing transfer's state or progress, but
     * the session is still published as Transferring.
     */
    private fun upsertTransferCreated(event: WebImportSocketEvent) {
        val transfer = buildTransfer(event) ?: return
        if (!transferMap.containsKey(transfer.transferId)) {
            transferMap[transfer.transferId] = transfer
        }
        emitTransfers(WebImportSessionState.Transferring)
    }

    override fun closeSession() {
        ReaderLogger.debug(TAG, "closeSession")
        val current = _state.value
        // SESSION_CLOSE is sent only when a session id exists; local jobs and state are then torn
        // down before the socket is closed.
        if (current.sessionId != null) {
            socketManager.send(
                event = WebImportClientEventType.SESSION_CLOSE,
                sessionId = current.sessionId,
                sessionToken = current.sessionToken,
            )
        }
        closeLocalTasks()
        clearSession()
        socketManager.close()
        // Set last, because clearSession has just replaced the state with a fresh default.
        updateSessionState(WebImportSessionState.Closed(null))
    }

    /** 保留当前 `importType`，释放旧会话的本地任务与状态后重新发起会话。 */
    override fun refreshOrRestartSession() {
        ReaderLogger.debug(TAG, "refreshOrRestartSession")
        val currentImportType = _state.value.importType
        // Unlike closeSession, this sends no SESSION_CLOSE and leaves the socket open;
        // startSession then calls connect on the same client.
        closeLocalTasks()
        clearSession(currentImportType)
        startSession(currentImportType)
    }


    /**
     * Only Failed transfers are retried. With a downloaded file the transfer is re-imported,
     * otherwise with a URL it is downloaded again, otherwise the same failure is marked again.
     */
    override fun retryTransfer(transferId: String) {
        val transfer = transferMap[transferId] ?: return
        if (transfer.state != WebImportTransferState.Failed) return
        val localFilePath = transfer.localFilePath
        if (!localFilePath.isNullOrEmpty()) {
            importDownloadedTransfer(transfer.copy(state = WebImportTransferState.Importing))
            return
        }
        if (!transfer.downloadUrl.isNullOrEmpty()) {
            downloadTransferFile(transfer)
            return
        }
        // With no local file and no URL, re-marking keeps the error but publishes the state again.
        markTransferFailed(transferId, transfer.errorCode, transfer.errorMessage)
    }

    /**
     * Only connects. SESSION_CREATE or SESSION_RESUME is sent by handleSocketState once the socket
     * reports Connected.
     */
    override fun startSession(importType: WebImportType) {
        ReaderLogger.debug(TAG, "startSession importType=$importType")
        _state.value = _state.value.copy(importType = importType)
        updateSessionState(WebImportSessionState.Connecting)
        socketManager.connect()
    }

    /**
     * Values last published for one transfer, compared field by field in shouldEmitProgressUpdate.
     */
    private data class ProgressUiSnapshot(
        val emittedAtMillis: Long,
        val progress: Int,
        val downloadedBytes: Long,
        val speedBytesPerSecond: Long,
        val state: WebImportTransferState,
    )

    companion object {
        private const val TAG = "WebImportRepository"
        private const val HEARTBEAT_INTERVAL_MILLIS = 30_000L
        private const val PROGRESS_UI_EMIT_INTERVAL_MILLIS = 250L
        private const val PROGRESS_UI_MIN_PROGRESS_DELTA = 1
        /**
         * 512 KiB, i.e. 524,288 bytes; the same value is used as the threshold for downloaded
         * bytes and for speed in bytes per second.
         */
        private const val PROGRESS_UI_MIN_BYTES_DELTA = 512L * 1024L
        private const val PROGRESS_UI_MIN_SPEED_DELTA = 512L * 1024L
        /**
         * Used for every download here, books and fonts alike, and for cancelling them in
         * closeLocalTasks.
         */
        private const val DOWNLOAD_TAG = "web_import_book"
        /**
         * Checked in lower case by resolveFontExtension.
         */
        private val SUPPORTED_FONT_EXTENSIONS = setOf("ttf", "otf", "woff", "woff2")
    }
}
