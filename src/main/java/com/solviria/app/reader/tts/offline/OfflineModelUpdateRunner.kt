/*
 * Runs one offline speech model update at a time in the background and keeps a saved action record
 * in step with the model that is actually installed. One process-wide instance owns an IO scope
 * under a supervisor job, and a mutex makes start calls run one after another. start checks the
 * catalog against the installed model, saves a new action, then launches a job that stops offline
 * playback, installs the package, reports progress and finishes the action. Readers reconcile that
 * record whenever no job is active, so statuses left by a dead or failed job get repaired.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.page.ReaderRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class OfflineModelUpdateRunner private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val installationManager = OfflineTtsServices.getOrCreate(appContext).modelInstallationManager
    private val actionStore = OfflineModelUpdateActionStore(appContext)
    private val mutex = Mutex()
    @Volatile private var job: Job? = null

    /**
     * A null job counts as not updating, and so does a finished or cancelled one.
     */
    fun isUpdating(): Boolean = job?.isCompleted == false

    // Brings the saved action in line with the installed model when no update job is active.
    suspend fun readReconciled(): OfflineModelUpdateAction? {
        val saved = actionStore.read() ?: return null
        if (isUpdating()) return saved
        val installed = installationManager.activeModelInfo()
        // Example: the record says version 3 is RUNNING and version 3 is installed, so the record
        // becomes SUCCEEDED even if the job died after installing.
        if (installed?.modelId == saved.modelId && installed.version == saved.version) {
            if (saved.status != OfflineModelUpdateStatus.SUCCEEDED) {
                actionStore.finish(saved, OfflineModelUpdateStatus.SUCCEEDED)
                return actionStore.read()
            }
        } else if (saved.status == OfflineModelUpdateStatus.RUNNING) {
            actionStore.finish(saved, OfflineModelUpdateStatus.INTERRUPTED)
            return actionStore.read()
        }
        return saved
    }

    suspend fun requirePlaybackAvailable() {
        check(!isUpdating()) { "Offline model update is in progress" }
        val saved = readReconciled()
        // Checks again after reconciling, because start may launch a job between the first check
        // and the read.
        check(!isUpdating() && saved?.status != OfflineModelUpdateStatus.RUNNING) { "Offline model update is in progress" }
        checkNotNull(installationManager.activeModelInfo()) { "No installed offline model is available" }
    }

    suspend fun start(catalog: OfflineModelDownloadDTO): OfflineModelUpdateAction = mutex.withLock {
        job?.let { running ->
            if (!running.isCompleted) {
                val saved = actionStore.read() ?: throw IllegalArgumentException("Running offline model update has no saved action")
                require(saved.modelId == catalog.modelId && saved.version == catalog.version) {
                    "Another offline model update is running"
                }
                return saved
            }
        }
        val installed = installationManager.activeModelInfo()
            ?: throw OfflineModelStateException("An installed offline model is required for update")
        // An update must keep the model ID and change the version. Asking for the installed
        // version is rejected.
        require(installed.modelId == catalog.modelId && installed.version != catalog.version) {
            "Offline model update requires the same model ID and a different version"
        }
        val action = actionStore.begin(catalog)
        // The lazy start means the job is stored in job before its body runs, so isUpdating sees
        // it from the start.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Playback is stopped and its resources released before the model files are
                // replaced.
                ReaderRepository.mediaService.stopOfflineSessionAndAwaitRelease()
                ReaderLogger.info("OfflineModelUpdate", "Model update started: id=${action.actionId}, model=${action.modelId}, version=${action.version}")
                val lastReported = AtomicInteger(-1)
                installationManager.prepareFromCatalog(catalog) { progress ->
                    val total = progress.totalBytes.takeIf { it > 0 } ?: catalog.packageSizeBytes
                    // Progress stays below 100 until the update is marked as finished.
                    val percent = ((progress.receivedBytes.toDouble() / total) * 100).toInt().coerceIn(0, 99)
                    // Keeps the highest percent seen and saves only strictly higher values. Each
                    // save runs in its own coroutine so the progress callback never suspends.
                    val previous = lastReported.getAndUpdate { maxOf(it, percent) }
                    if (percent > previous) scope.launch { actionStore.updateProgress(action, percent) }
                }
                actionStore.finish(action, OfflineModelUpdateStatus.SUCCEEDED)
                ReaderLogger.info("OfflineModelUpdate", "Model update succeeded: id=${action.actionId}")
            } catch (error: CancellationException) {
                // NonCancellable lets the store writes finish inside a cancelled coroutine.
                // Rethrowing keeps the job cancelled.
                withContext(NonCancellable) { settleFailure(action, OfflineModelUpdateStatus.INTERRUPTED, error) }
                throw error
            } catch (error: Exception) {
                settleFailure(action, OfflineModelUpdateStatus.FAILED, error)
            }
        }
        job?.start()
        action
    }

    private suspend fun settleFailure(action: OfflineModelUpdateAction, defaultStatus: OfflineModelUpdateStatus, error: Exception) {
        ReaderLogger.warn(
            "OfflineModelUpdate",
            "Model update ended: id=${action.actionId}, status=$defaultStatus, reason=${error.javaClass.simpleName}",
            error,
        )
        try {
            val installed = installationManager.activeModelInfo()
            // If the target version got installed before the error, the action is recorded as
            // SUCCEEDED with no error name.
            val status = if (installed?.modelId == action.modelId && installed.version == action.version) {
                OfflineModelUpdateStatus.SUCCEEDED
            } else {
                defaultStatus
            }
            actionStore.finish(
                action,
                status,
                error.javaClass.simpleName.takeIf { status != OfflineModelUpdateStatus.SUCCEEDED },
            )
        } catch (reconcileError: Exception) {
            // Errors here are only logged, so the job ends without throwing.
            ReaderLogger.error("OfflineModelUpdate", "Model update reconciliation failed: id=${action.actionId}", reconcileError)
        }
    }

    companion object {
        @Volatile private var instance: OfflineModelUpdateRunner? = null

        /**
         * Double-checked locking creates a single instance, built from the application context.
         */
        fun getInstance(context: Context): OfflineModelUpdateRunner = instance ?: synchronized(this) {
            instance ?: OfflineModelUpdateRunner(context).also { instance = it }
        }
    }
}
