/*
 * Coordinates offline TTS work of three kinds: a full model-and-voices download run, single voice
 * downloads and model updates, all through one process-wide instance. Entry points that start work
 * take the shared session mutex, check that no other kind of work is active, then hand off to the
 * matching runner. The full-run path goes through selectOrCreateRun, which resumes the latest
 * unfinished run, replaces it when the catalog's model id or version changed, or creates a new
 * one. Read methods report a saved RUNNING or PENDING state as INTERRUPTED when the runner no
 * longer holds that work.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import offlinetts.models.InstalledModel

/**
 * Built only through getOrCreate; every store and runner is looked up once here from
 * application-context singletons.
 */
internal class OfflineTtsDownloadCoordinator private constructor(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val database = OfflineTtsServices.getOrCreate(appContext)
    private val runStore = database.downloadRunStore
    private val installationManager = database.modelInstallationManager
    private val voiceAssetStore = database.voiceAssetStore
    private val voiceActionStore = database.voiceDownloadActionStore
    private val runner = OfflineTtsDownloadRunner.get(appContext)
    private val voiceActionRunner = OfflineVoiceDownloadActionRunner.getInstance(appContext)
    private val modelUpdateRunner = OfflineModelUpdateRunner.getInstance(appContext)

    /**
     * A FINISHED latest run is ignored, so it leads to a new run. A null catalog resumes the saved
     * run, and a null catalog with no saved run throws IllegalArgumentException from
     * requireNotNull. Example: saved run for model m version 1 with a catalog for m version 2
     * gives catalogChanged true and target version 2.
     */
    private suspend fun selectOrCreateRun(
        catalog: OfflineModelDownloadDTO?,
    ): OfflineTtsDownloadRun {
        val current = runStore.readLatestRun()?.takeUnless {
            it.status == OfflineTtsDownloadRunStatus.FINISHED
        }
        val catalogChanged = current != null &&
            catalog != null &&
            (current.catalog.modelId != catalog.modelId ||
                current.catalog.version != catalog.version)
        val targetCatalog = if (catalogChanged) {
            requireNotNull(catalog)
        } else {
            current?.catalog
                ?: requireNotNull(catalog) {
                    "Offline catalog is required for a new download"
                }
        }
        val activeModel = installationManager.activeModelInfo()
        // An installed model that differs from the target blocks this path; only a matching
        // installed model, or none, lets the run continue.
        if (activeModel != null &&
            (activeModel.modelId != targetCatalog.modelId ||
                activeModel.version != targetCatalog.version)
        ) {
            ReaderLogger.warn(
                TAG,
                "Offline download blocked by installed model: " +
                    "installed=${activeModel.version}, requested=${targetCatalog.version}",
            )
            throw IllegalArgumentException(
                "Offline model update requires the update gate",
            )
        }
        // Reached only when a saved run exists, so requireNotNull below cannot fail.
        if (catalogChanged) {
            return switchUninstalledModel(
                oldRun = requireNotNull(current),
                targetCatalog = targetCatalog,
            )
        }
        current?.let { run ->
            ReaderLogger.info(TAG, "Offline download resumes saved run: id=${run.runId}")
            return run
        }
        val created = runStore.createOrReuseRun(targetCatalog)
        ReaderLogger.info(
            TAG,
            "Offline download run selected: id=${created.runId}, " +
                "status=${created.status}, modelVersion=${targetCatalog.version}",
        )
        return created
    }

    // Drops the unfinished files of the old model and voices before replacing the run.
    private suspend fun switchUninstalledModel(
        oldRun: OfflineTtsDownloadRun,
        targetCatalog: OfflineModelDownloadDTO,
    ): OfflineTtsDownloadRun {
        ReaderLogger.info(
            TAG,
            "Offline download switching model: from=${oldRun.catalog.version}, " +
                "to=${targetCatalog.version}, oldRun=${oldRun.runId}",
        )
        // The runner is cancelled before the old model and voice files are discarded and the run
        // is replaced.
        runner.cancelActiveRun()
        installationManager.discardUninstalledDownload(
            modelId = oldRun.catalog.modelId,
            version = oldRun.catalog.version,
        )
        voiceAssetStore.discardIncompleteAssets(oldRun.catalog.voices)
        val replacement = runStore.replaceUnfinishedRun(
            oldRunId = oldRun.runId,
            catalog = targetCatalog,
        )
        ReaderLogger.info(
            TAG,
            "Offline download switched model: from=${oldRun.catalog.version}, " +
                "to=${targetCatalog.version}, newRun=${replacement.runId}",
        )
        return replacement
    }

    /**
     * Returns false when the catalog is null, lacks the voice, a model update is in progress,
     * either lookup finds nothing, or a lookup throws.
     */
    internal suspend fun isVoiceReadyForRestoration(
        catalog: OfflineModelDownloadDTO?,
        voiceId: String,
    ): Boolean {
        if (catalog == null || catalog.voices.none { it.voiceId == voiceId }) return false
        if (modelUpdateRunner.isUpdating()) return false
        return try {
            installationManager.activeModelInfo(false) != null &&
                voiceAssetStore.activeVoice(voiceId) != null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ReaderLogger.warn(
                TAG,
                "Saved offline voice readiness check failed: id=$voiceId",
                error,
            )
            false
        }
    }

    /**
     * Runs block under the session mutex after the playback check, so no download or update can
     * start while it runs. Mutex is not reentrant, so block must not call this coordinator's
     * locked methods or it suspends forever.
     */
    suspend fun <T> openOfflineSession(block: suspend () -> T): T =
        sessionMutex.withLock {
            checkModelUpdate()
            block()
        }

    suspend fun checkModelUpdate() {
        modelUpdateRunner.requirePlaybackAvailable()
    }

    suspend fun readInstalledModel(): InstalledModel? =
        installationManager.activeModelInfo()

    // A saved active run whose runner is gone is reported as interrupted.
    suspend fun readLatestDownloadRun(): OfflineTtsDownloadRun? {
        val run = runStore.readLatestRun() ?: return null
        return if ((run.status == OfflineTtsDownloadRunStatus.RUNNING ||
                run.status == OfflineTtsDownloadRunStatus.PENDING) &&
            !runner.isRunActive()
        ) {
            run.copy(status = OfflineTtsDownloadRunStatus.INTERRUPTED)
        } else {
            run
        }
    }

    suspend fun readModelUpdateAction(): OfflineModelUpdateAction? =
        modelUpdateRunner.readReconciled()

    suspend fun readVoiceDownloadAction(
        voiceId: String,
    ): OfflineVoiceDownloadAction? = sessionMutex.withLock {
        // Only RUNNING actions are checked against the runner by voice id and action id; the
        // INTERRUPTED copy is not persisted.
        val action = voiceActionStore.read(voiceId) ?: return@withLock null
        if (action.status != OfflineVoiceDownloadActionStatus.RUNNING) return@withLock action
        val active = voiceActionRunner.isActionActive(voiceId, action.actionId)
        if (active) action else action.copy(status = OfflineVoiceDownloadActionStatus.INTERRUPTED)
    }

    suspend fun startModelUpdate(
        catalog: OfflineModelDownloadDTO,
    ): OfflineModelUpdateAction = sessionMutex.withLock {
        // A model update needs both the full run and every voice action to be idle.
        check(!runner.isRunActive() && !voiceActionRunner.hasActiveTasks()) {
            "Downloads must finish before an offline model update"
        }
        modelUpdateRunner.start(catalog)
    }

    suspend fun startOfflineTtsDownload(
        catalog: OfflineModelDownloadDTO?,
    ): OfflineTtsDownloadRun = sessionMutex.withLock {
        check(!modelUpdateRunner.isUpdating()) {
            "Model update must finish before a download run"
        }
        check(!voiceActionRunner.hasActiveTasks()) {
            "Voice download must finish before the offline TTS download run"
        }
        // The label "saved" is logged when the saved run's catalog will be used.
        val catalogVersion = catalog?.version ?: "saved"
        ReaderLogger.info(TAG, "Offline download requested: catalogVersion=$catalogVersion")
        val run = selectOrCreateRun(catalog)
        // A finished saved run is skipped by selectOrCreateRun, so FINISHED here comes from the
        // store's create call.
        if (run.status == OfflineTtsDownloadRunStatus.FINISHED) {
            ReaderLogger.info(TAG, "Offline download already finished: id=${run.runId}")
            return@withLock run
        }
        ReaderLogger.info(
            TAG,
            "Offline download runner requested: id=${run.runId}, status=${run.status}",
        )
        // The run object is returned even when the runner was already working on it.
        runner.startRunIfNeeded(run.runId)
        run
    }

    suspend fun startVoiceDownload(
        catalog: OfflineModelDownloadDTO,
        voiceId: String,
    ): OfflineVoiceDownloadAction = sessionMutex.withLock {
        check(!modelUpdateRunner.isUpdating()) {
            "Model update must finish before a voice download"
        }
        check(!runner.isRunActive()) {
            "Offline TTS download run must finish before a voice download"
        }
        // The voice must be in the given catalog; otherwise IllegalArgumentException is thrown
        // while the lock is held, and the lock is released.
        val voice = catalog.voices.firstOrNull { it.voiceId == voiceId }
            ?: throw IllegalArgumentException("Voice is absent from the selected offline catalog")
        ReaderLogger.info(TAG, "Voice download requested: id=$voiceId, version=${voice.version}")
        voiceActionRunner.start(voice)
    }

    companion object {
        private const val TAG = "OfflineTtsDownload"

        /**
         * Volatile, so a thread that skips the synchronized block still sees a fully published
         * instance.
         */
        @Volatile
        private var instance: OfflineTtsDownloadCoordinator? = null

        // Shared by all sessions, downloads and model updates so they never overlap.
        private val sessionMutex = Mutex()

        /**
         * Double-checked locking builds at most one coordinator. Only the application context is
         * kept, so the first caller's context decides the instance.
         */
        fun getOrCreate(context: Context): OfflineTtsDownloadCoordinator =
            instance ?: synchronized(this) {
                instance ?: OfflineTtsDownloadCoordinator(context.applicationContext)
                    .also { instance = it }
            }
    }
}
