/*
 * Turns a book upload into a flow of progress, success and failure results. upload first asks the
 * repository whether the book is already downloaded and whether a reader state exists, and emits
 * success at once if both hold. Otherwise it collects the repository's upload progress events for
 * this file path and triggers uploadBookIfNeeded. handleUploadEvent maps each event and closes the
 * channel on a terminal state, while awaitClose keeps the flow open until then.
 */
package com.solviria.app.reader.manager.conversion.preparation

import book.transfer.ReaderUploadProgressEvent
import book.transfer.TaskResult
import com.solviria.app.core.model.Result
import app.log.ReaderLogger
import com.solviria.app.reader.ReaderImportState
import com.solviria.app.reader.ReadingBookInfo
import app.reader.service.ReaderBookRepository
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class UploadPreparationUseCase(
    val bookCommunicator: ReaderBookRepository,
) {
    /**
     * Reads the current snapshot of the observed reader state, which may be null.
     */
    private fun readUploadState(): ReadingBookInfo? = bookCommunicator.observeReaderState().value

    fun upload(bookId: String, localFilePath: String): Flow<TaskResult<String>> = channelFlow {
        ReaderLogger.debug(TAG, "upload: starting flow for bookId=$bookId, localFilePath=$localFilePath")
        val state = readUploadState()
        // Both conditions must hold for the shortcut; if either fails, the code goes on to the
        // full upload path.
        if (isUploadComplete(bookId) && state != null) {
            ReaderLogger.debug(TAG, "upload: already complete, emitting success")
            send(TaskResult.Success(bookId))
            close()
            return@channelFlow
        }
        // Only events whose localFilePath equals this call's path reach handleUploadEvent; the job
        // keeps running until it is cancelled in awaitClose.
        val collectJob = launch {
            bookCommunicator.getUploadProgressEventFlow()
                .filter { event -> event.localFilePath == localFilePath }
                .collect { event ->
                    handleUploadEvent(event, localFilePath)
                }
        }
        try {
            ReaderLogger.debug(TAG, "upload: triggering uploadBookIfNeeded")
            val uploadResult = bookCommunicator.uploadBookIfNeeded(localFilePath)
            ReaderLogger.debug(TAG, "upload: triggering uploadBookIfNeeded result=$uploadResult")
            // Any non-Success result becomes a Failure carrying that result's toString text; on
            // success nothing is sent here and completion is left to the events.
            if (uploadResult !is Result.Success) {
                send(TaskResult.Failure(Exception(uploadResult.toString())))
                close()
            }
        } catch (e: Exception) {
            send(TaskResult.Failure(e))
            close()
        }
        // Suspends until the channel is closed by this function, by handleUploadEvent or by
        // cancellation, then stops the event collector.
        awaitClose {
            ReaderLogger.debug(TAG, "upload: flow closed/cancelled")
            collectJob.cancel()
        }
    }

    /**
     * Preparing is treated as the finished state and yields Success with the uploaded id, Failed
     * yields Failure with its message, and any other state sends Progress without closing.
     */
    private suspend fun ProducerScope<TaskResult<String>>.handleUploadEvent(
        event: ReaderUploadProgressEvent,
        localFilePath: String
    ) {
        when {
            event.importState == ReaderImportState.Preparing -> {
                ReaderLogger.debug(TAG, "Event: Success")
                val uploadedBookId = event.uploadedBookId
                // A null or "" id counts as a failure even though the state reports completion.
                if (uploadedBookId.isNullOrEmpty()) {
                    val error = "importState complete but uploadedBookId is null or empty"
                    ReaderLogger.debug(TAG, "Event: Failed - $error")
                    send(TaskResult.Failure(Exception(error)))
                    close()
                } else {
                    send(TaskResult.Success(uploadedBookId))
                    close()
                }
            }
            event.importState is ReaderImportState.Failed -> {
                val error = event.importState.msg
                ReaderLogger.debug(TAG, "Event: Failed - $error")
                send(TaskResult.Failure(Exception(error)))
                close()
            }
            else -> {
                val progressValue = event.progress
                send(TaskResult.Progress(progressValue))
                // 继续监听，不关闭
            }
        }
    }

    /**
     * Delegates to the repository's isBookDownloaded and logs the answer.
     */
    fun isUploadComplete(bookId: String): Boolean {
        val isBookUploadComplete = bookCommunicator.isBookDownloaded(bookId)
        ReaderLogger.debug(TAG, "isUploadComplete: isBookUploadComplete=$isBookUploadComplete")
        return isBookUploadComplete
    }

    companion object {
        private const val TAG = "UploadPreparationUseCase"
    }
}
