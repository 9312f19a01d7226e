package com.solviria.app.reader.manager.conversion

import android.content.Context
import android.net.Uri
import app.event.ResultEvent
import app.log.ReaderLogger
import app.model.ConversionState
import app.reader.service.ReaderBookRepository
import book.transfer.ConversionStage
import book.transfer.ConversionUiState
import book.transfer.OpenResult
import book.transfer.TaskResult
import book.transfer.TransferError
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.network.api.EpubConversionStatus
import com.solviria.app.reader.manager.conversion.download.DownloadConvertedBookUseCase
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.utils.DocumentUriUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import reader.conversion.ConversionCoordinator
import reader.conversion.ConverterFactory

/**
 * The manager of conversion flow.
 *
 * Each task is keyed by the book's file path and runs the upload, conversion polling and download
 * phases in a background coroutine, publishing its progress as a [ConversionUiState] flow for the UI layer.
 * The state of a started conversion can be restored when the book is reopened.
 *
 * @param appContext The application-level [Context].
 * @param getBookCommunicator A provider for the book communicator [ReaderBookRepository].
 */
class BookFormatConversionManager(
    private val appContext: Context,
    private val getBookCommunicator: () -> ReaderBookRepository,
    ) {
    private val uploadPreparationUseCase by lazy { createUploadPreparationUseCase() }
    private fun createUploadPreparationUseCase() = UploadPreparationUseCase(getBookCommunicator())
    private val conversionApi by lazy { createConversionApi() }
    private fun createConversionApi() = ConversionCoordinator(ConverterFactory())
    private val downloadUseCase by lazy { createDownloadUseCase() }
    private fun createDownloadUseCase() = DownloadConvertedBookUseCase()
    /**
     * Every task coroutine is a child of this one scope on the Default dispatcher. The phase
     * methods catch all non-cancellation exceptions, so one task's failure is reported to its own
     * flow only.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    /**
     * A container that holds all the necessary states for a single conversion task.
     * Encapsulated to manage the lifecycle of a task as a whole.
     *
     * @param stateFlow The dedicated state flow for the task.
     * @param job The coroutine job for the task.
     */
    private data class TaskContext(
        val stateFlow: MutableSharedFlow<ConversionUiState>,
        var job: Job? = null
    )

    // conversion task map
    private val tasks = ConcurrentHashMap<String, TaskContext>()

    /**
     * Generates the key of the task: the book's file path.
     */
    private fun taskKeyOf(config: OpenConfig): String = config.bookFilePath

    private fun getOrCreateTask(key: String): TaskContext {
        // Creating the flow inside getOrPut means the initial Idle state is in the replay cache
        // before any caller can collect or read it.
        return tasks.getOrPut(key) {
            // getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent callers share one task.
            TaskContext(
                stateFlow = MutableSharedFlow<ConversionUiState>(
                    replay = 1,
                    extraBufferCapacity = 64,
                    onBufferOverflow = BufferOverflow.DROP_OLDEST
                ).apply {
                    // Emit initial state upon creation.
                    tryEmit(ConversionUiState(ConversionStage.Idle, false))
                }
            )
        }

    }

    /**
     * Updates the current state for a task and triggers a UI update.
     *
     * @param taskContext The task to update.
     * @param stage The new [ConversionStage] for the task.
     * @param showProgress Optionally, whether to show progress UI.
     */
    private fun emitStage(
        taskContext: TaskContext,
        stage: ConversionStage,
        showProgress: Boolean? = null) {
        // Reads the replayed latest value, so each update is a copy of the previous state. The
        // lock on the task keeps the read and the emit together for concurrent emitters.
        synchronized(taskContext) {
            val currentState = currentState(taskContext)
            // If showProgress is null, keep the current shouldShowConversionUi value.
            val newState = currentState.copy(
                stage = stage, shouldShowConversionUi = showProgress ?: currentState.shouldShowConversionUi
            )
            taskContext.stateFlow.tryEmit(newState)
        }
    }

    /**
     * Convenience method to set the task state to Error.
     *
     * @param taskContext The task to update.
     * @param error The [TransferError] to include in the Error stage.
     */
    private fun emitError(taskContext: TaskContext, error: TransferError, showProgress: Boolean? = null) {
        emitStage(taskContext,ConversionStage.Error(error), showProgress)
    }

    /**
     * The replay cache is empty only if nothing was ever emitted. Tasks from getOrCreateTask
     * always hold Idle, so the default state is a fallback only.
     */
    private fun currentState(taskContext: TaskContext) = taskContext.stateFlow.replayCache.lastOrNull() ?: ConversionUiState()

    /**
     * Restores the book's state when the user reopens the book list after exiting a book.
     *
     * @param originalUri The original URI of the book.
     * @param openConfig The configuration for opening the book.
     */
    fun init(originalUri: Uri, openConfig: OpenConfig) {
        ReaderLogger.debug(TAG, "init: originalUri=$originalUri, openConfig=$openConfig")
        val key = taskKeyOf(openConfig)
        // Snapshot the current state for this key without locking against writers.
        val current = tasks[key]

        // Skip the restore while a conversion for this key is still running.
        if (current != null && isTerminalStage(currentState(current).stage)) return

        val task = getOrCreateTask(key)
        // Any previous job for this key is cancelled before being replaced, so only one coroutine
        // updates a task's flow at a time.
        task.job?.cancel()
        task.job = scope.launch {
            restoreStateLogic(task, originalUri, openConfig)
        }
    }

    /**
     * Expose business-specific progress Flow and UI update trigger logic
     *
     * @param openConfig The configuration for opening the book, containing the unique identifier for the file.
     * @return A [ConversionUiState] Flow that receives real-time progress updates for the file.
     */
    fun observeState(openConfig: OpenConfig): Flow<ConversionUiState> {
        // This creates the task if needed, so observing before starting still yields Idle first
        // thanks to replay.
        return getOrCreateTask(taskKeyOf(openConfig)).stateFlow.asSharedFlow()
    }

    /**
     * Start or restart the file conversion task and return the current display status.
     * The status of the book remains polling: binds to a background coroutine and continuously updates the progress Flow.
     */
    suspend fun startConversion(originalUri: Uri, openConfig: OpenConfig): OpenResult {
        ReaderLogger.debug(TAG, "startConversion: originalUri=$originalUri, openConfig=$openConfig")
        val task = getOrCreateTask(taskKeyOf(openConfig))
        // special process for remote book
        if (isRemoteBookUri(originalUri)) {
            // Remote books skip upload and conversion entirely. The state goes straight to Success
            // with the UI hidden (false).
            val finalUri = resolveLocalUri(originalUri)
            // notify the success
            emitStage(task,ConversionStage.Success(originalUri, finalUri), false)
            return OpenResult.DirectOpen(finalUri)
        }

        // request conversion
        requestConversion(openConfig, originalUri)?.let {
            emitError(task, it)
            // Every precheck error is published to the task's flow first. Only the error type
            // decides which OpenResult the caller gets, and no background job is started.
            return when (it) {
                is TransferError.FileTooLarge -> OpenResult.IndirectOpen.PendingOpen
                is TransferError.NetworkUnavailable -> OpenResult.IndirectOpen.SkippedOpen
                is TransferError.NoSeat -> OpenResult.IndirectOpen.RetriedOpen
                else -> OpenResult.IndirectOpen.FallbackOpen
            }
        }

        val currentState = currentState(task)
        val newState = when {
            // If the task is in an Error state, reset it to prepare for a retry.
            currentState.stage is ConversionStage.Error -> {
                currentState.copy(stage = ConversionStage.Idle, shouldShowConversionUi = true)
            }
            // Otherwise, just ensure the UI is visible.
            else -> currentState.copy(shouldShowConversionUi = true)
        }
        // DROP_OLDEST makes tryEmit always succeed. With replay = 1, isTerminalStage on the next
        // line sees this new state.
        task.stateFlow.tryEmit(newState)

        // If the state is already a running stage (uploading, upload success, converting, PDF processing or
        // downloading), the running job is left alone and no second flow is launched. An Error
        // state was reset to Idle above, so a retry passes this check.
        if (isTerminalStage(currentState(task).stage)) return OpenResult.UnavailableOpen

        // Same replacement rule as in init: the old job is cancelled before the full flow starts.
        task.job?.cancel()
        task.job = scope.launch {
            executeFullFlow(task, originalUri, openConfig)
        }
        return OpenResult.UnavailableOpen
    }

    /**
     * Clear the conversion task of the book and cancel the background coroutine of the conversion task.
     */
    fun cancelAllTasks() {
        ReaderLogger.debug(TAG, "cancelAllTasks")
        for (task in tasks.values) {
            task.job?.cancel()
        }
        // Cancelling before clearing stops every running job. Collectors of the old flows see no
        // further updates, and the next observeState or start for a key creates a fresh task
        // starting at Idle.
        tasks.clear()
    }

    /**
     * Cancel the conversion task of the specified file and stop the background coroutine of the conversion task.
     *
     * @param localFilePath The path of the local file (fileKey).
     */
    fun cancelConversion(localFilePath: String) {
        ReaderLogger.debug(TAG, "cancelConversion: localFilePath=$localFilePath")
        tasks[localFilePath]?.let {
            it.job?.cancel()
            it.job = null
            // After removal, observeState for this path returns a new flow, not the one existing
            // collectors hold.
            tasks.remove(localFilePath)
        }
    }

    /**
     * Checks whether the book can be converted.
     *
     * @param openConfig The configuration for opening the book, containing the unique identifier for the file.
     * @return The [TransferError] that prevents the conversion, or null.
     */
    suspend fun requestConversion(openConfig: OpenConfig, uri: Uri): TransferError? {
        // Returns null when nothing blocks conversion. startConversion treats any non-null value
        // as a reason not to launch the flow.
        return conversionApi.convertFile(appContext, openConfig.bookFilePath, uri)
    }

    /**
     * Restores the state of a conversion when the user reopens the book from the list.
     *
     * Core Logic:
     * 1. Remote books are reported as converted right away.
     * 2. Books whose upload is not complete are left as they are.
     * 3. Otherwise the server status decides: a running conversion resumes polling and download,
     * failures are reported as errors, and unstarted or finished conversions are left alone.
     */
    private suspend fun restoreStateLogic(task: TaskContext, uri: Uri, openConfig: OpenConfig) {
        // special process for remote book
        if (isRemoteBookUri(uri)) {
            val finalUri = resolveLocalUri(uri)
            emitStage(task,ConversionStage.Success(uri, finalUri), false)
            return
        }

        // DB data for checking file uploaded or not.
        if (!uploadPreparationUseCase.isUploadComplete(openConfig.bookId)) return

        val converterSpec = conversionApi.getConverterSpec(openConfig.bookFilePath)

        val status = conversionApi.fetchBook(openConfig.bookId)
        if (status !is Result.Success) {
            // A failed status query during restore is only logged. The task state stays unchanged
            // rather than showing an error the user did not trigger.
            ReaderLogger.error(TAG, "Ignore conversion status check failure during restore: bookId=${openConfig.bookId}, result=$status")
            return
        }
        // NotStarted and Success return from the whole method, not just the when. Nothing is
        // emitted, and the task keeps whatever state it already had.
        val startProgress = when (status.data.epubConversionStatus) {
            EpubConversionStatus.NotStarted, EpubConversionStatus.Success -> return
            EpubConversionStatus.Converting -> {
                // progress at the start of convert
                converterSpec.restoreInitialProgress(uri, status.data.epubConversionStatus)
            }
            EpubConversionStatus.RetryableFailure -> {
                // Failures found on restore pass true so the conversion UI shows the error to the
                // user.
                emitError(task,TransferError.ConversionError.CommonFailed("Server conversion failed"), true)
                return
            }
            EpubConversionStatus.NonRetryableFailure -> {
                emitError(task,TransferError.ConversionError.ForbidFailed("Conversion forbidden"), true)
                return
            }
            EpubConversionStatus.TxtContentIllegal -> {
                emitError(task,TransferError.ConversionError.IllegalFailed("Content illegal"), true)
                return
            }
            EpubConversionStatus.Unknown -> {
                ReaderLogger.error(TAG, "Ignore unknown conversion status during restore: bookId=${openConfig.bookId}, epubStatus=${status.data.epubConversionStatus}")
                return
            }
        }

        // A null start progress from the converter spec means polling is not resumed.
        startProgress?.let {
            executePollingAndDownloadPhase(task, uri, openConfig, it)
        }
    }

    /**
     * Polls the conversion status starting from [startProgress] and downloads the converted book
     * once the conversion has succeeded.
     */
    private suspend fun executePollingAndDownloadPhase(task: TaskContext, uri: Uri, openConfig: OpenConfig, startProgress: Int) {
        try {
            ReaderLogger.debug(TAG, "executePollingAndDownloadPhase progress=$startProgress")
            val converterSpec = conversionApi.getConverterSpec(openConfig.bookFilePath)

            // Passing true here makes the conversion UI visible. Later stages pass no flag and
            // keep that visibility.
            emitStage(task,converterSpec.createProgress(startProgress), true)

            var downloadUrl: String? = null
            converterSpec.observeStatus(
                bookId = openConfig.bookId,
                initialProgress = startProgress
            ).collect {
                ReaderLogger.debug(TAG, "observeConversionStatus convertState=$it")
                when (it) {
                    is ConversionState.Converting -> emitStage(task,ConversionStage.Converting(it.progress))
                    is ConversionState.PdfConversionProcessing -> { emitStage(task,
                        ConversionStage.PdfConversionProcessing(
                            status = it.status,
                            current = it.current,
                            total = it.total
                        )
                    ) }
                    is ConversionState.Success -> {
                        Reader.emitAnalytics(ResultEvent("Reader_Result_AILayout", mapOf("result" to "succeed")))
                        // 最后返回真实url
                        downloadUrl = it.convertedUrl
                    }
                    is ConversionState.Fail -> {
                        if (DocumentUriUtils.isTxt(uri)) {
                            Reader.emitAnalytics(ResultEvent("Reader_Result_AILayout", mapOf("result" to "layout_failed")))
                        }
                        emitError(task,TransferError.ConversionError.CommonFailed(it.message))
                        // Throwing ends the collect on the status flow. The CancellationException
                        // passes through reportPhaseError untouched, so the CommonConversionFailed
                        // state emitted above remains the last state.
                        throw CancellationException("convert failed, stopping flow")
                    }
                    is ConversionState.Forbid -> { // 服务器转换失败
                        if (DocumentUriUtils.isTxt(uri)) {
                            Reader.emitAnalytics(ResultEvent("Reader_Result_AILayout", mapOf("result" to "layout_failed")))
                        }
                        emitError(task,TransferError.ConversionError.ForbidFailed(it.reason))
                        // Same as the failure branch: stops polling and keeps
                        // ForbidConversionFailed as the final state.
                        throw CancellationException("convert failed forbid, stopping flow")
                    }
                    is ConversionState.Illegal -> { // 书籍不合法
                        if (DocumentUriUtils.isTxt(uri)) {
                            Reader.emitAnalytics(ResultEvent("Reader_Result_AILayout", mapOf("result" to "layout_failed")))
                        }
                        emitError(task,TransferError.ConversionError.IllegalFailed(it.message))
                        // Same as the failure branch: stops polling and keeps
                        // IllegalConversionFailed as the final state.
                        throw CancellationException("content illegal, stopping flow")
                    }
                }

            }

            // The URL is set only by a SuccessState. If the flow completes without one, the
            // RuntimeException below is caught at the end of this method and reported as
            // UnknownFailure.
            downloadUrl?.let {
                executeDownloadPhase(task,uri, openConfig, it)
            } ?: throw RuntimeException("Download URL is empty")
        } catch (e: Exception) {
            // Non-cancellation errors from polling end up here, including the missing-URL case.
            // Failures inside the download phase are already handled by its own catch.
            reportPhaseError(task,e, "Polling phase")
        }
    }

    /**
     * The process of executing the file conversion feature:
     * upload the book, request its conversion, then poll the status and download the result.
     */
    private suspend fun executeFullFlow(task: TaskContext, originalUri: Uri, openConfig: OpenConfig) {
        try {
            val converterSpec = conversionApi.getConverterSpec(openConfig.bookFilePath)
            var uploadedBookId: String? = null
            // Upload book
            uploadPreparationUseCase.upload(openConfig.bookId, openConfig.bookFilePath).collect {
                when (it) {
                    is TaskResult.Progress -> emitStage(task,ConversionStage.Uploading(it.percent, converterSpec.uploadMessage))
                    is TaskResult.Success -> {
                        uploadedBookId = it.data
                        emitStage(task,ConversionStage.UploadSuccess)
                    }
                    is TaskResult.Failure -> {
                        if (DocumentUriUtils.isTxt(originalUri)) {
                            Reader.emitAnalytics(ResultEvent("Reader_Result_AILayout", mapOf("result" to "upload_failed")))
                        }
                        emitError(task,TransferError.UploadFailed(it.error))
                        // Throw an exception to interrupt the outer collection flow.
                        throw CancellationException("Upload failed, stopping flow")
                    }
                }
            }
            // Ensure uploadedBookId is valid and update the global state (if successful)
            val finalUploadedBookId = uploadedBookId ?: throw RuntimeException("Upload finished but uploadedBookId is null")
            // The server id from the upload replaces bookId on the shared OpenConfig. Both
            // importBook below and later status polling and restores use it.
            openConfig.bookId = finalUploadedBookId
            ReaderLogger.debug(TAG, "Upload success update bookId=$uploadedBookId")

            // Request book conversion using bookId and file path

            when (val requestResult = conversionApi.importBook(openConfig.bookId, openConfig.bookFilePath)) {
                is Result.Success -> {
                    converterSpec.startConversion(originalUri)
                }
                else -> {
                    emitError(task,TransferError.RequestConversionFailed(requestResult.toString()))
                    // An import failure ends the flow with its own error. No polling is started
                    // for a book the server did not accept.
                    return
                }
            }

            // A fresh conversion starts polling from progress 0. Restore passes the progress it
            // recovered from the spec instead.
            executePollingAndDownloadPhase(task, originalUri, openConfig,0)
        } catch (e: Exception) {
            reportPhaseError(task,e, "Upload phase")
        }
    }

    /**
     * Execute the phase of downloading the converted book from the specified URL.
     */
    private suspend fun executeDownloadPhase(task: TaskContext, uri: Uri,openConfig: OpenConfig, url: String) {
        try {
            downloadUseCase.download(uri,openConfig, url).collect {
                when (it) {
                    is TaskResult.Progress -> emitStage(task,ConversionStage.Downloading(it.percent))
                    is TaskResult.Success -> {
                        val converterSpec = conversionApi.getConverterSpec(openConfig.bookFilePath)
                        // set progress 100%
                        converterSpec.createFullProgress()?.let { emitStage(task,it) }
                        // complete the conversion process and pass the local file path to the UI layer.
                        emitStage(task,ConversionStage.Success(uri, convertedUri = it.data))
                        // Clear cache.
                        getBookCommunicator().clearCache()
                    }
                    is TaskResult.Failure -> {
                        // Notify the UI that the download has failed.
                        emitError(task,TransferError.DownloadFailed(it.error))
                        // Throw an exception to interrupt the outer `collect`.
                        throw CancellationException("download failed, stopping flow")
                    }
                }
            }
        } catch (e: Exception) {
            reportPhaseError(task,e, "Download phase")
        }
    }

    /**
     * Reports an exception of a phase as an unknown failure; cancellation is rethrown.
     */
    private fun reportPhaseError(task: TaskContext, e: Throwable, name: String) {
        // Rethrowing cancellation lets the specific error emitted just before the throw (upload,
        // conversion or download failure) stay as the latest state instead of being replaced by
        // UnknownFailure, and lets job cancellation end the coroutine normally.
        if (e is CancellationException) throw e
        emitError(task,error = TransferError.Unknown(e))
    }

    /**
     * True for the stages of a conversion that is still running:
     * uploading, upload success, converting, PDF processing and downloading.
     */
    private fun isTerminalStage(stage: ConversionStage): Boolean {
        // This returns true only for the five in-progress stages. Idle, Success and
        // Error all count as not running.
        return stage is ConversionStage.Uploading
                || stage is ConversionStage.UploadSuccess
                || stage is ConversionStage.Converting
                || stage is ConversionStage.PdfConversionProcessing
                || stage is ConversionStage.Downloading
    }

    /**
     * Hides the conversion UI of the book's task, if there is one.
     */
    fun hideConversionUi(openConfig: OpenConfig) {
        ReaderLogger.debug(TAG, "hideConversionUi: openConfig=$openConfig")
        val key = taskKeyOf(openConfig)
        // If the book has no task, nothing is created. Hiding never allocates a flow.
        tasks[key]?.let { task ->
            synchronized(task) {
                val currentState = currentState(task)
                val newState = currentState.copy(shouldShowConversionUi = false)
                task.stateFlow.tryEmit(newState)
            }
        }
    }

    /**
     * @see ReaderRepository.canConvert
     */
    fun isRemoteBookUri(originalUri: Uri): Boolean {
        return ReaderRepository.canConvert(originalUri)
    }

    /**
     * @see ReaderRepository.convertUri
     */
    fun resolveLocalUri(originalUri: Uri): Uri = ReaderRepository.convertUri(originalUri)

    companion object {
        private const val TAG = "BookFormatConversionManager"
    }
}
