/*
 * Runs the rag build for the open book and reports every step as a RagProcessState on a per-book
 * task whose shared flow callers observe. init hashes the cached book URI into md5 and, when the
 * global preference is on, hands handleProcess to RagTaskManager.startTask; trigger switches the
 * same process on or off from the task's latest state. handleProcess reads the server build status
 * and then either starts, polls or finishes. start uploads the book if needed, requests a build
 * and then polls every two seconds until a final status, so any failure ends as an ErrorState
 * emitted on the task rather than a thrown error.
 */
package com.solviria.app.reader.manager.rag

import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.manager.rag.model.RagProcessState
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import app.log.ReaderLogger
import app.reader.service.ReaderBookRepository
import book.transfer.TaskResult
import math.NumberRounding
import rag.RagFailure
import rag.RagTask
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

/**
 * The repository supplier is invoked only when uploadPreparation is first used, not when this
 * class is constructed.
 */
class RagUseCase(private val getBookCommunicator: () -> ReaderBookRepository) {

    companion object {
        private const val TAG = "RagUseCase"

        private const val POLL_INTERVAL_MS = 2000L

        /**
         * Upload progress covers 0 to 15, and build polling starts from 15 when an upload
         * happened, so the bar does not jump backwards.
         */
        private const val UPLOAD_PERCENT_THRESHOLD = 15
    }

    private val uploadPreparation by lazy { UploadPreparationUseCase(getBookCommunicator.invoke()) }

    /**
     * Set only by init and read by handleProcess, so trigger before init finds it null and
     * handleProcess returns without emitting anything; it is null when no book URI is cached and
     * empty when hashing throws.
     */
    var md5: String? = null
        private set

    suspend fun init(openConfig: OpenConfig): SharedFlow<RagProcessState> {
        val finalUri = currentUri()
        // Hashing reads the whole file, so it runs on the IO dispatcher instead of the caller's
        // thread.
        val md5 = withContext(Dispatchers.IO) {
            finalUri?.let {
                try {
                    UriFileUtils.run { BaseApp.getInstance().computeMd5(it) }
                } catch (e: Exception) {
                    ReaderLogger.error("ReaderViewModel", "计算 MD5 失败: ${e.message}")
                    ""
                }
            }
        }
        this.md5 = md5
        val uriPath = currentUriPath()
        ReaderLogger.debug(TAG, "init: finalUri=$finalUri, md5=$md5, uriPath=$uriPath")
        val task = RagTaskManager.getOrCreateTask(uriPath)
        val globalEnabled = ReaderPreference.getGlobalRagOpenState()
        ReaderLogger.debug(TAG, "init: globalEnabled=$globalEnabled, openConfig=$openConfig")
        // With the preference off the task is only marked NotStarted and no work is started, but
        // the flow is still returned so the caller can observe later trigger calls.
        if (!globalEnabled) {
            task.emit(RagProcessState.NotStartedState)
            return task.sharedFlow
        }
        RagTaskManager.startTask(uriPath) { task ->
            handleProcess(openConfig, task)
        }
        return task.sharedFlow
    }

    suspend fun trigger(openConfig: OpenConfig) {
        val uriPath = currentUriPath()
        val task = RagTaskManager.getOrCreateTask(uriPath)
        val curState = currentState(task)
        ReaderLogger.debug(TAG, "trigger: task curState=$curState")
        // Acts as a toggle: a running process is left alone, a finished one is switched off, and
        // any other state (not started or error) switches the preference on and starts again.
        when (curState) {
            is RagProcessState.ProcessingState -> {
                ReaderLogger.debug(TAG, "trigger: state is processing return")
            }

            is RagProcessState.SuccessState -> {
                ReaderPreference.saveGlobalRagOpenState(false)
                task.emit(RagProcessState.NotStartedState)
            }

            else -> {
                ReaderPreference.saveGlobalRagOpenState(true)
                RagTaskManager.startTask(uriPath) { task ->
                    handleProcess(openConfig, task)
                }
            }
        }
    }

    private fun currentUri(): Uri? = ReaderRepository.cachedBookUri

    private fun currentUriPath(): String = currentUri()?.toString().orEmpty()

    private fun currentState(task: RagTask): RagProcessState {
        // The replay cache holds the last emitted state; an empty cache, meaning nothing was
        // emitted yet, counts as NotStarted.
        return task.sharedFlow.replayCache.lastOrNull() ?: RagProcessState.NotStartedState
    }

    private suspend fun build(openConfig: OpenConfig, task: RagTask): Boolean {
        // Uses openConfig.bookId, which upload may have just replaced with the uploaded id.
        val result = ReaderRepository.ragBuild(openConfig.bookId)
        ReaderLogger.debug(TAG, "build: result=$result")
        if (result !is Result.Success) {
            task.emit(RagProcessState.ErrorState(RagFailure.RequestFailed(result.toString())))
            return false
        }
        return true
    }

    private suspend fun handleProcess(openConfig: OpenConfig, task: RagTask) {
        val md5 = md5
        // Without a hash the status cannot be queried, so the task keeps whatever state it already
        // had.
        if (md5.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "handleProcess: md5 is null or empty")
            return
        }
        val result = ReaderRepository.getRagBuildStatus(md5)
        ReaderLogger.debug(TAG, "handleProcess: getRagBuildStatus=$result")
        if (result !is Result.Success) {
            task.emit(RagProcessState.ErrorState(RagFailure.RequestFailed(result.toString())))
            return
        }
        // Statuses 0 and 3 start a fresh upload and build, 1 resumes polling from 0, 2 is
        // immediate success, 4 is a forbid failure, and any other value is reported as unknown.
        when (result.data.status) {
            0 -> start(openConfig, md5, task)
            1 -> poll(0, md5, task)
            2 -> task.emit(RagProcessState.SuccessState)
            3 -> start(openConfig, md5, task)
            4 -> task.emit(RagProcessState.ErrorState(RagFailure.BuildFailed.ForbidFailed(result.toString())))
            else -> task.emit(RagProcessState.ErrorState(RagFailure.Unknown(result.toString())))
        }
    }

    private suspend fun poll(progress: Int, md5: String, task: RagTask) {
        task.emit(RagProcessState.ProcessingState(RagProcessState.Stage.BUILDING, progress))
        var currentProgress = progress.toFloat()
        // Each poll that still reports 0 or 1 adds 4/3 to the progress, so starting from 15 it
        // reaches the 95 cap after 60 polls, about two minutes at the 2000 ms interval.
        var progressIncrement = 4 / 3f
        delay(POLL_INTERVAL_MS)
        // Poll the build status, advancing the shown progress (capped at 95) until a final status arrives.
        while (true) {
            val result = ReaderRepository.getRagBuildStatus(md5)
            if (result !is Result.Success) {
                task.emit(RagProcessState.ErrorState(RagFailure.RequestFailed(result.toString())))
                return
            }
            when (result.data.status) {
                0, 1 -> {
                    // For example, 94.33 plus 1.33 gives 95.67, which fails the check and is
                    // replaced by 95; after that the value stays at 95 until a final status
                    // arrives.
                    currentProgress = (currentProgress + progressIncrement).takeIf { it < 95f } ?: 95f
                    task.emit(
                        RagProcessState.ProcessingState(
                            RagProcessState.Stage.BUILDING,
                            NumberRounding.roundToInt(currentProgress)
                        )
                    )
                    delay(POLL_INTERVAL_MS)
                }
                2 -> {
                    task.emit(RagProcessState.SuccessState)
                    return
                }
                3 -> {
                    task.emit(RagProcessState.ErrorState(RagFailure.BuildFailed.CommonFailed(result.toString())))
                    return
                }
                4 -> {
                    task.emit(RagProcessState.ErrorState(RagFailure.BuildFailed.ForbidFailed(result.toString())))
                    return
                }
                else -> {
                    task.emit(RagProcessState.ErrorState(RagFailure.Unknown(result.toString())))
                    return
                }
            }
        }
    }

    private suspend fun start(openConfig: OpenConfig, md5: String, task: RagTask) {
        val isUploadComplete = uploadPreparation.isUploadComplete(openConfig.bookId)
        ReaderLogger.debug(TAG, "start: isUploadComplete=$isUploadComplete")
        val progress = if (!isUploadComplete) {
            // On failure, upload has already emitted the error state, so start just stops.
            if (!upload(openConfig, task)) return
            UPLOAD_PERCENT_THRESHOLD
        } else {
            0
        }
        if (!build(openConfig, task)) return
        poll(progress, md5, task)
    }

    private suspend fun upload(openConfig: OpenConfig, task: RagTask): Boolean {
        val collector = UploadCollector(task)
        try {
            // The collector throws CancellationException when it receives a failure, which ends
            // collect early and lands in the catch below.
            uploadPreparation.upload(openConfig.bookId, openConfig.bookFilePath).collect(collector)
        } catch (e: CancellationException) {
            return false
        }
        ReaderLogger.debug(TAG, "upload: success uploadedBookId=${collector.uploadedBookId}")
        val id = collector.uploadedBookId
        return if (id == null) {
            task.emit(RagProcessState.ErrorState(RagFailure.Unknown("Upload finished but uploadedBookId is null")))
            false
        } else {
            // The uploaded id replaces the book id so the following build request refers to the
            // uploaded copy.
            openConfig.bookId = id
            true
        }
    }

    // Upload progress fills the first 15 percent of the overall process.
    private class UploadCollector(val task: RagTask) : FlowCollector<TaskResult<String>> {
        var uploadedBookId: String? = null
            private set

        override suspend fun emit(value: TaskResult<String>) {
            when (value) {
                is TaskResult.Progress -> {
                    // Scales upload percent into the 0 to 15 band: a percent of 50 gives 7, and
                    // 100 gives 15; min keeps larger inputs at 15.
                    val percent = min((value.percent * 0.15).toInt(), UPLOAD_PERCENT_THRESHOLD)
                    task.emit(RagProcessState.ProcessingState(RagProcessState.Stage.UPLOADING, percent))
                }
                is TaskResult.Success -> {
                    uploadedBookId = value.data
                    task.emit(RagProcessState.ProcessingState(RagProcessState.Stage.UPLOAD_SUCCESS, UPLOAD_PERCENT_THRESHOLD))
                }
                is TaskResult.Failure -> {
                    task.emit(RagProcessState.ErrorState(RagFailure.UploadFailed(value.error)))
                    // Throwing is the only way to stop the upstream flow from inside a collector;
                    // upload catches it and returns false.
                    throw CancellationException("upload failed")
                }
            }
        }
    }

}
