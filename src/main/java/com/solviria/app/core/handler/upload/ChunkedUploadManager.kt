/*
 * Runs chunked file uploads as cold flows keyed by task id, with a semaphore capping how many run
 * at once. upload registers the collecting coroutine's job in a shared map and waits for a permit.
 * It then asks the delegate to initialise and, by the returned chunk status, either skips straight
 * to success, uploads then commits, or resumes then commits, sending Waiting, Uploading, Success
 * or Failed states. Each collected state is also emitted to a shared flow paired with its task id.
 * cancelAllTasks, isUploading and anyTaskMatches read or clear the same map, whose entries exist
 * while an upload flow is running.
 */
package com.solviria.app.core.handler.upload

import com.solviria.app.core.handler.upload.model.ChunkUploadStatus
import com.solviria.app.core.model.getOrThrow
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import app.log.ReaderLogger
import app.upload.model.UploadCommitResponse
import app.upload.model.UploadInitResponse

class ChunkedUploadManager(
    private val maxConcurrent: Int = 3
) {
    /**
     * With the default of 3, a fourth simultaneous upload sends Waiting and then suspends at
     * acquire until another task releases its permit.
     */
    private val semaphore = Semaphore(maxConcurrent)
    /**
     * Maps each task id to the producer job of its upload flow and its params; putIfAbsent makes
     * registration atomic, so two flows with the same id cannot both proceed.
     */
    private val activeTasks = ConcurrentHashMap<String, Pair<Job, UploadFileParams>>()
    /**
     * The extra buffer lets up to 64 states queue for slow subscribers before emit suspends.
     */
    private val _globalProgress = MutableSharedFlow<Pair<String, UploadResult>>(extraBufferCapacity = 64)
    private val progress = _globalProgress.asSharedFlow()

    private suspend fun onCommit(
        producerScope: ProducerScope<UploadResult>,
        taskId: String,
        params: UploadFileParams,
        delegate: UploadHandler,
        initRes: UploadInitResponse
    ): UploadCommitResponse {
        // Full progress is sent before completeUpload runs, so a commit that then throws produces
        // Uploading(100) followed by Failed.
        producerScope.send(UploadResult.Uploading(100))
        ReaderLogger.info(TAG, "onCommit start: taskId=$taskId")
        // Any exception thrown here propagates to upload, which sends Failed unless it is a
        // cancellation.
        val commitRes = delegate.completeUpload(params, initRes).getOrThrow()
        ReaderLogger.info(TAG, "onCommit success: taskId=$taskId, fileId=${commitRes.fileId}")
        return commitRes
    }

    private suspend fun onUpload(
        producerScope: ProducerScope<UploadResult>,
        taskId: String,
        params: UploadFileParams,
        delegate: UploadHandler,
        initRes: UploadInitResponse
    ) {
        ReaderLogger.info(TAG, "onUpload start: taskId=$taskId")
        // The callback is not a suspend context, so each report goes through emitProgress, which
        // launches a sending coroutine.
        delegate.uploadChunks(params, initRes) { chunkNumber, totalChunks, chunkProgress, fileSize ->
            emitProgress(producerScope, taskId, chunkNumber, totalChunks, chunkProgress, fileSize)
        }.getOrThrow()
        ReaderLogger.info(TAG, "onUpload finished: taskId=$taskId")
    }

    /**
     * The launched coroutine is a child of the channelFlow scope, so the flow waits for it before
     * completing, and cancelling the upload cancels sends still pending.
     */
    private fun emitProgress(
        producerScope: ProducerScope<UploadResult>,
        taskId: String,
        chunkNumber: Int,
        totalChunks: Int,
        chunkProgress: Int,
        fileSize: Long
    ) = producerScope.launch {
        ReaderLogger.debug(
            TAG,
            "onUpload progress: taskId=$taskId, chunkNumber=$chunkNumber, totalChunks=$totalChunks, progress=$chunkProgress, fileSize=$fileSize"
        )
        producerScope.send(UploadResult.Uploading(chunkProgress))
    }

    fun upload(
        params: UploadFileParams,
        delegate: UploadHandler
    ): Flow<UploadResult> = channelFlow {
        val taskId = params.taskId
        ReaderLogger.info(TAG, "upload start: taskId=$taskId")
        // Stored so cancelAllTasks can cancel this particular collection.
        val job = coroutineContext.job
        // A duplicate throws before the try block, so the running task's entry is left in place.
        if (activeTasks.putIfAbsent(taskId, job to params) != null) {
            ReaderLogger.error(TAG, "upload rejected: task already running, taskId=$taskId")
            throw IllegalStateException("Task $taskId is already running")
        }

        ReaderLogger.debug(TAG, "task registered: taskId=$taskId, activeSize=${activeTasks.size}")

        try {
            send(UploadResult.Waiting)
            ReaderLogger.debug(TAG, "task waiting: taskId=$taskId")

            ReaderLogger.debug(TAG, "try acquire permit: taskId=$taskId")
            // The inner finally only covers code after acquire, so a cancellation while waiting
            // never releases a permit that was not taken.
            semaphore.acquire()
            try {
                ReaderLogger.debug(TAG, "permit acquired: taskId=$taskId")
                send(UploadResult.Uploading(0))

                ReaderLogger.info(TAG, "init start: taskId=$taskId")
                val initRes = delegate.initUpload(params).getOrThrow()
                ReaderLogger.info(TAG, "init success: taskId=$taskId, chunkStatus=${initRes.chunkUploadStatus}")
                // Stops with a CancellationException if the task was cancelled while initialising,
                // before any chunk is sent.
                ensureActive()

                val commitRes = when (initRes.chunkUploadStatus) {
                    ChunkUploadStatus.COMPLETED -> {
                        // Nothing is uploaded or committed; the upload id is reported as the file
                        // id, with no URL.
                        UploadCommitResponse(fileUrl = null, fileId = initRes.uploadId)
                    }
                    ChunkUploadStatus.INITIALIZED -> {
                        onUpload(this, taskId, params, delegate, initRes)
                        ensureActive()
                        onCommit(this, taskId, params, delegate, initRes)
                    }
                    ChunkUploadStatus.UPLOADING -> {
                        // Resume the remaining chunks unless the last one was already sent
                        if (initRes.currentIndex != params.chunkCount - 1) {
                            // With chunkCount 5, currentIndex 4 skips to commit, while
                            // currentIndex 2 uploads again, passing initRes so the delegate has
                            // the resume position.
                            onUpload(this, taskId, params, delegate, initRes)
                            ensureActive()
                        }
                        onCommit(this, taskId, params, delegate, initRes)
                    }
                }
                send(UploadResult.Success(commitRes.fileId, commitRes.fileUrl))
                ReaderLogger.info(TAG, "task success: taskId=$taskId")
            } finally {
                semaphore.release()
            }

        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the flow instead of being turned into a Failed state.
            ReaderLogger.warn(TAG, "task cancelled: taskId=$taskId, reason=${e.message}")
            throw e
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "task failed: taskId=$taskId, error=${e.message}", e)
            // Other errors become a Failed value and the flow then completes normally.
            send(UploadResult.Failed(e))
        } finally {
            // Runs on success, failure and cancellation, so isUploading turns false however the
            // task ends.
            activeTasks.remove(taskId)
            ReaderLogger.debug(TAG, "task finished (finally): taskId=$taskId, activeSize=${activeTasks.size}")
        }
    }.onEach { state ->
        ReaderLogger.verbose(TAG, "globalProgress emit: taskId=${params.taskId}, state=$state")
        // Emit can suspend once the buffer is full, which in turn holds back this flow's
        // collector.
        _globalProgress.emit(params.taskId to state)
    }

    fun cancelAllTasks(cause: CancellationException?) {
        ReaderLogger.warn(TAG, "cancelAllTasks: size=${activeTasks.size}, cause=${cause?.message}")
        // The map is snapshotted and cleared before cancelling, so the jobs are cancelled outside
        // the map.
        val tasks = activeTasks.values.toList()
        activeTasks.clear()
        tasks.forEach { (job, _) ->
            if (cause != null) job.cancel(cause) else job.cancel()
        }
    }

    fun isUploading(taskId: String): Boolean =
        activeTasks.containsKey(taskId).also {
            ReaderLogger.debug(TAG, "isUploading: taskId=$taskId uploading=$it")
        }

    fun anyTaskMatches(block: (UploadFileParams) -> Boolean): Boolean =
        activeTasks.values.any { (_, params) -> block(params) }

    companion object {
        private const val TAG = "ChunkedUploadManager"
    }
}
