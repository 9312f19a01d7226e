/*
 * Runs one background download of offline voice assets per voice ID, and records each run's
 * outcome as an action in a store. Every call to start passes through a mutex and checks the map
 * of running jobs. It either returns the action already running for the same version, or it
 * cancels and waits for the old job before it begins a new action. Each job launches on a
 * supervisor scope, so one job's failure doesn't cancel the others. The job then marks its action
 * SUCCEEDED, FAILED or INTERRUPTED.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import app.log.ReaderLogger as AppReaderLogger
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import download.DownloaderProvider

/**
 * Obtained only through getInstance, which builds it from the shared OfflineTtsServices.
 */
internal class OfflineVoiceDownloadActionRunner private constructor(
    dependencies: OfflineTtsServices,
) {
    companion object {
        @Volatile
        private var instance: OfflineVoiceDownloadActionRunner? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(context: Context): OfflineVoiceDownloadActionRunner =
            instance ?: synchronized(this) {
                instance ?: OfflineVoiceDownloadActionRunner(
                    OfflineTtsServices.getOrCreate(context),
                ).also { instance = it }
            }
    }

    private data class RunningAction(
        val version: String,
        val actionId: String,
        val job: Job,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val assetStore = dependencies.voiceAssetStore
    private val actionStore = dependencies.voiceDownloadActionStore
    /**
     * Keyed by voice ID and guarded by mutex. Entries stay after their job ends, so every check
     * here filters on job.isCompleted.
     */
    private val runningActions = mutableMapOf<String, RunningAction>()
    private val mutex = Mutex()

    suspend fun hasActiveTasks(): Boolean = mutex.withLock {
        runningActions.values.any { !it.job.isCompleted }
    }

    suspend fun isActionActive(voiceId: String, actionId: String): Boolean = mutex.withLock {
        // True only if the newest job for this voice carries this action ID and hasn't finished.
        // An older action ID for the same voice gives false.
        runningActions[voiceId]?.let { it.actionId == actionId && !it.job.isCompleted } == true
    }

    suspend fun start(
        voice: OfflineVoiceDownloadDTO,
    ): OfflineVoiceDownloadAction = mutex.withLock {
        val existing = runningActions[voice.voiceId]?.takeIf { !it.job.isCompleted }
        if (existing != null) {
            // A job that is cancelling is not active but not yet completed, so it falls through
            // and is replaced. Example: start(v1, "2") twice returns the stored action, while
            // start(v1, "3") cancels the "2" job first.
            if (existing.version == voice.version && existing.job.isActive) {
                return@withLock requireNotNull(actionStore.read(voice.voiceId))
            }
            existing.job.cancel()
            // Waiting while the lock is held is possible because the job body never takes the
            // mutex. It also lets the old job's INTERRUPTED write finish before begin records the
            // new action.
            existing.job.join()
        }

        val action = actionStore.begin(voice.voiceId, voice.version)
        // The action ID goes into the tag, so cancelByTag stops only this action's downloads.
        val downloadTag = "offline_tts_voice_assets:${action.actionId}"
        // Started lazily so the job is registered before it can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var completed = false
            try {
                ReaderLogger.info(
                    tag = "OfflineVoiceAction",
                    message = "Voice action started: id=${action.actionId}, " +
                        "voice=${voice.voiceId}, version=${voice.version}",
                )
                assetStore.ensureActiveVoiceAssets(
                    voice = voice,
                    downloader = DownloaderProvider.get(),
                    downloadTag = downloadTag,
                )
                // Success is recorded after the try, so a failed SUCCEEDED write can't be caught
                // below and turned into FAILED.
                completed = true
            } catch (exception: CancellationException) {
                // This catch must come before the Exception catch, because CancellationException
                // is itself an Exception and would otherwise be logged and stored as FAILED.
                ReaderLogger.info(
                    tag = "OfflineVoiceAction",
                    message = "Voice action cancelled: id=${action.actionId}, " +
                        "voice=${voice.voiceId}",
                )
                // Cleanup must finish even though the job is being cancelled.
                withContext(NonCancellable) {
                    DownloaderProvider.get().cancelByTag(downloadTag)
                    persistInterrupted(action)
                }
                // Rethrowing keeps the job in the cancelled state instead of finishing normally.
                throw exception
            } catch (exception: Exception) {
                ReaderLogger.warn(
                    tag = "OfflineVoiceAction",
                    message = "Voice action failed: id=${action.actionId}, voice=${voice.voiceId}, " +
                        "reason=${exception::class.java.simpleName}",
                    throwable = exception,
                )
                // A failure to store FAILED is only logged, so the job still ends without
                // throwing.
                try {
                    actionStore.update(
                        voiceId = voice.voiceId,
                        actionId = action.actionId,
                        status = OfflineVoiceDownloadActionStatus.FAILED,
                        error = exception::class.java.simpleName,
                    )
                } catch (persistenceException: Exception) {
                    ReaderLogger.error(
                        tag = "OfflineVoiceAction",
                        message = "Voice action failure persistence failed: id=${action.actionId}",
                        throwable = persistenceException,
                    )
                }
            }

            if (completed) {
                try {
                    actionStore.update(
                        voiceId = voice.voiceId,
                        actionId = action.actionId,
                        status = OfflineVoiceDownloadActionStatus.SUCCEEDED,
                    )
                    ReaderLogger.info(
                        tag = "OfflineVoiceAction",
                        message = "Voice action succeeded: id=${action.actionId}, " +
                            "voice=${voice.voiceId}",
                    )
                } catch (exception: CancellationException) {
                    // The job can be cancelled during the SUCCEEDED write. NonCancellable lets the
                    // INTERRUPTED write run anyway.
                    withContext(NonCancellable) {
                        persistInterrupted(action)
                    }
                    throw exception
                } catch (exception: Exception) {
                    ReaderLogger.error(
                        tag = "OfflineVoiceAction",
                        message = "Voice action success persistence failed: id=${action.actionId}",
                        throwable = exception,
                    )
                }
            }
        }
        // The entry is stored before job.start, and the start is still inside the lock. No other
        // caller sees this voice without the new job.
        runningActions[voice.voiceId] = RunningAction(
            version = voice.version,
            actionId = action.actionId,
            job = job,
        )
        job.start()
        action
    }

    /**
     * Any error from the store is logged and swallowed, so callers in cancel paths can still
     * rethrow their CancellationException.
     */
    private suspend fun persistInterrupted(action: OfflineVoiceDownloadAction) {
        try {
            actionStore.update(
                voiceId = action.voiceId,
                actionId = action.actionId,
                status = OfflineVoiceDownloadActionStatus.INTERRUPTED,
            )
        } catch (exception: Exception) {
            ReaderLogger.error(
                tag = "OfflineVoiceAction",
                message = "Voice action final state persistence failed: id=${action.actionId}",
                throwable = exception,
            )
        }
    }
}

// The app's ReaderLogger (Java) with named parameters, as this file calls it.
private object ReaderLogger {
    fun info(tag: String, message: String) = AppReaderLogger.info(tag, message)
    fun warn(tag: String, message: String, throwable: Throwable? = null) = AppReaderLogger.warn(tag, message, throwable)
    fun error(tag: String, message: String, throwable: Throwable? = null) = AppReaderLogger.error(tag, message, throwable)
}
