/*
 * Runs one offline TTS download at a time: a model package plus the demo and reference files of
 * each voice in a catalog. A start call registers the run under a mutex, and its job first
 * re-reads the stored run. It then aligns unit states with what is installed on disk and downloads
 * the missing model and voices concurrently. Every progress or result becomes a StateEvent sent
 * through an unbounded channel to a single writer coroutine, which applies the events in order to
 * the stored run. Once the downloads return, the run gets a final status derived from its unit
 * states.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import android.os.SystemClock
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import download.DownloaderProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger

/**
 * 离线 TTS 下载执行器。
 *
 * 对内维护下载任务的启动、取消、批量下载、聚合回写和状态节流。
 */
internal class OfflineTtsDownloadRunner private constructor(
    dependencies: OfflineTtsServices
) {
    // ── 聚合回写事件（内部协议） ──

    private sealed class StateEvent {
        /**
         * Each event is a pure transformation of the stored run snapshot; the writer applies
         * events one at a time inside runStore.updateRun, so later events see the result of
         * earlier ones.
         */
        abstract fun apply(run: OfflineTtsDownloadRun): OfflineTtsDownloadRun

        data class ModelState(
            val unitState: OfflineDownloadUnitRecord,
        ) : StateEvent() {
            override fun apply(run: OfflineTtsDownloadRun): OfflineTtsDownloadRun {
                val current = run.model
                // SUCCEEDED 和 FAILED 是终态，不再覆盖
                if (current.status == OfflineDownloadUnitStatus.SUCCEEDED ||
                    current.status == OfflineDownloadUnitStatus.FAILED
                ) return run
                // If the model is RUNNING and a new RUNNING report has fewer bytes, for example
                // 600 after 800, the new stage and fraction are kept but receivedBytes stays at
                // 800 and totalBytes stays at the stored value.
                val next = when {
                    // 仅在 running→running 时比较进度，避免进度倒退
                    current.status == OfflineDownloadUnitStatus.RUNNING &&
                        unitState.status == OfflineDownloadUnitStatus.RUNNING &&
                        unitState.receivedBytes < current.receivedBytes ->
                        unitState.copy(receivedBytes = current.receivedBytes, totalBytes = current.totalBytes)
                    else -> unitState.withMonotonicProgress(current)
                }
                return run.copy(model = next)
            }
        }

        data class VoiceFileState(
            val voiceId: String,
            val kind: OfflineVoiceAssetKind,
            val unitState: OfflineDownloadUnitRecord,
        ) : StateEvent() {
            override fun apply(run: OfflineTtsDownloadRun): OfflineTtsDownloadRun {
                // Only the matching voice is rewritten. Unlike the model, a voice file guards only
                // SUCCEEDED, so a FAILED file can still be replaced by a later state.
                val voices = run.voices.map { voice ->
                    if (voice.voiceId != voiceId) return@map voice
                    when (kind) {
                        OfflineVoiceAssetKind.REFERENCE -> {
                            // SUCCEEDED 是终态，不再覆盖
                            if (voice.reference.status == OfflineDownloadUnitStatus.SUCCEEDED) return@map voice
                            voice.copy(reference = unitState.withMonotonicProgress(voice.reference))
                        }
                        OfflineVoiceAssetKind.DEMO -> {
                            if (voice.demo.status == OfflineDownloadUnitStatus.SUCCEEDED) return@map voice
                            voice.copy(demo = unitState.withMonotonicProgress(voice.demo))
                        }
                    }
                }
                return run.copy(voices = voices)
            }
        }
    }

    // ── 状态上报器 ──

    /**
     * 下载阶段的状态上报器。
     *
     * 负责事件节流（500ms）和发送到聚合 writer。
     */
    private class StateReporter(private val stateEvents: Channel<StateEvent>) {
        /**
         * Last emit time per unit key, such as "model" or a voice id joined with a file kind; only
         * throttled emits read or update it.
         */
        private val lastEmitTimes = ConcurrentHashMap<String, Long>()

        /**
         * When throttling, an event is dropped if the previous throttled emit for the same key was
         * under 500 ms ago; a missing key counts as time 0. With emits at 1000, 1300 and 1600 ms,
         * the 1300 event is dropped. Unthrottled status changes always go through and do not reset
         * the timer.
         */
        fun emit(event: StateEvent, unitKey: String, throttleProgress: Boolean = false) {
            if (throttleProgress) {
                val now = SystemClock.elapsedRealtime()
                val last = lastEmitTimes[unitKey] ?: 0L
                if (now - last < 500L) return
                lastEmitTimes[unitKey] = now
            }
            // The channel is unbounded, so trySend only fails once the channel is closed, and late
            // events are then dropped silently.
            stateEvents.trySend(event)
        }
    }

    // ── 聚合 writer ──

    private fun startStateWriter(runId: String, stateEvents: Channel<StateEvent>): Job = scope.launch {
        // Iterating the channel drains every queued event and ends only when the channel is
        // closed. The writer is launched on the runner's own scope, not as a child of the run, so
        // executeRun must close or cancel it explicitly.
        for (event in stateEvents) {
            runStore.updateRun(runId) { run -> event.apply(run) }
        }
    }

    // ── 模型下载 ──

    private suspend fun downloadModel(run: OfflineTtsDownloadRun, reporter: StateReporter) {
        // A model already marked SUCCEEDED by reconciliation is not downloaded again.
        if (run.model.status == OfflineDownloadUnitStatus.SUCCEEDED) {
            ReaderLogger.debug("OfflineTtsDownload", "Model task skipped: run=${run.runId}, version=${run.catalog.version}")
            return
        }
        ReaderLogger.info("OfflineTtsDownload", "Model task started: run=${run.runId}, version=${run.catalog.version}")
        reporter.emit(StateEvent.ModelState(OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.RUNNING)), "model")
        try {
            // Progress callbacks are throttled under the shared "model" key, while the RUNNING,
            // SUCCEEDED and FAILED transitions around them are sent unthrottled.
            modelInstaller.prepareFromCatalog(catalog = run.catalog) { progress ->
                reporter.emit(
                    StateEvent.ModelState(
                        OfflineDownloadUnitRecord(
                            status = OfflineDownloadUnitStatus.RUNNING,
                            stage = progress.stage.name,
                            receivedBytes = progress.receivedBytes,
                            totalBytes = progress.totalBytes,
                            fractionCompleted = progress.fractionCompleted,
                        )
                    ),
                    "model",
                    throttleProgress = true,
                )
            }
            reporter.emit(
                StateEvent.ModelState(OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED)),
                "model"
            )
            ReaderLogger.info("OfflineTtsDownload", "Model task succeeded: run=${run.runId}, version=${run.catalog.version}")
        } catch (cancellation: CancellationException) {
            ReaderLogger.info("OfflineTtsDownload", "Model task cancelled: run=${run.runId}")
            throw cancellation
        } catch (error: Exception) {
            ReaderLogger.warn("OfflineTtsDownload", "Model task failed: run=${run.runId}, reason=${error.javaClass.simpleName}", error)
            reporter.emit(
                StateEvent.ModelState(
                    OfflineDownloadUnitRecord(
                        status = OfflineDownloadUnitStatus.FAILED,
                        error = error.javaClass.simpleName,
                    )
                ),
                "model"
            )
        }
    }

    // ── 批量下载 ──

    private suspend fun downloadResources(run: OfflineTtsDownloadRun, reporter: StateReporter) = coroutineScope {
        var activeModelJob: Job? = null
        val activeVoiceJobs = mutableMapOf<String, Job>()
        val collectedVoiceJobs = mutableSetOf<String>()

        // Joins each job in the snapshot. The finally marks a voice as collected and removes it
        // even when join throws, which happens if the calling coroutine is cancelled while
        // waiting.
        suspend fun collectVoiceJobs(jobs: List<Pair<String, Job>>) {
            jobs.forEach { (voiceId, job) ->
                try { job.join() } finally {
                    collectedVoiceJobs += voiceId
                    activeVoiceJobs.remove(voiceId)
                }
            }
        }

        try {
            // 模型未完成时启动下载协程。
            if (run.model.status != OfflineDownloadUnitStatus.SUCCEEDED) {
                activeModelJob = launch { downloadModel(run, reporter) }
            }

            // 如果没有音色需要下载，直接等待模型。
            if (run.voices.all {
                    it.demo.status == OfflineDownloadUnitStatus.SUCCEEDED &&
                        it.reference.status == OfflineDownloadUnitStatus.SUCCEEDED
                }) {
                activeModelJob?.join()
                return@coroutineScope
            }

            // 启动音色下载协程
            run.voices.forEach { voice ->
                if (voice.demo.status == OfflineDownloadUnitStatus.SUCCEEDED &&
                    voice.reference.status == OfflineDownloadUnitStatus.SUCCEEDED
                ) return@forEach
                // Voices with no entry in the catalog get no job and keep whatever state
                // reconciliation gave them.
                val voiceCatalog = run.catalog.voices.firstOrNull { it.voiceId == voice.voiceId } ?: return@forEach
                activeVoiceJobs[voice.voiceId] = launch { downloadVoice(run.runId, voiceCatalog, reporter) }
            }

            // The loop joins a copy of the map, so collectVoiceJobs can remove entries while the
            // list is being walked.
            while (activeVoiceJobs.isNotEmpty()) {
                collectVoiceJobs(activeVoiceJobs.toList())
            }
            activeModelJob?.join()
        } finally {
            // Reached on normal completion and on cancellation alike. Jobs not yet collected are
            // cancelled and awaited, and runCatching keeps a failing join from skipping the rest
            // of the cleanup.
            for ((voiceId, job) in activeVoiceJobs) {
                if (voiceId in collectedVoiceJobs) continue
                job.cancel()
                runCatching { job.join() }
            }
            activeModelJob?.let { job ->
                if (!job.isCompleted) {
                    job.cancel()
                    runCatching { job.join() }
                }
            }
        }
    }

    // ── 单音色下载 ──

    private suspend fun downloadVoice(
        runId: String,
        voice: OfflineVoiceDownloadDTO,
        reporter: StateReporter,
    ) {
        ReaderLogger.debug("OfflineTtsDownload", "Voice task started: run=$runId, voice=${voice.voiceId}, version=${voice.version}")
        try {
            val downloader = DownloaderProvider.get()
            // Maps downloader events per file kind to unit states. Completed is not reported here,
            // because both files are marked SUCCEEDED together once ensureActiveVoiceAssets
            // returns.
            voiceAssetStore.ensureActiveVoiceAssets(voice, downloader, "offline_tts_voice_assets") { kind, state ->
                val unitState = when (state) {
                    IDownloader.DownloadEvent.Idle -> OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.PENDING, stage = "WAITING")
                    IDownloader.DownloadEvent.Cancelled -> OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.RUNNING, stage = "DOWNLOADING")
                    is IDownloader.DownloadEvent.Progress -> OfflineDownloadUnitRecord(
                        status = OfflineDownloadUnitStatus.RUNNING,
                        stage = "DOWNLOADING",
                        receivedBytes = state.downloaded,
                        totalBytes = state.total,
                    )
                    is IDownloader.DownloadEvent.Completed -> return@ensureActiveVoiceAssets
                    is IDownloader.DownloadEvent.Failed -> OfflineDownloadUnitRecord(
                        status = OfflineDownloadUnitStatus.FAILED,
                        error = "DownloadFailed",
                    )
                }
                // Only Progress events are throttled, keyed by voice id and file kind, so the demo
                // and reference progress are limited separately.
                reporter.emit(
                    StateEvent.VoiceFileState(
                        voiceId = voice.voiceId,
                        kind = kind,
                        unitState = unitState,
                    ),
                    "${voice.voiceId}:$kind",
                    throttleProgress = state is IDownloader.DownloadEvent.Progress,
                )
            }
            reporter.emit(
                StateEvent.VoiceFileState(
                    voiceId = voice.voiceId,
                    kind = OfflineVoiceAssetKind.DEMO,
                    unitState = OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED),
                ),
                "${voice.voiceId}:demo",
            )
            reporter.emit(
                StateEvent.VoiceFileState(
                    voiceId = voice.voiceId,
                    kind = OfflineVoiceAssetKind.REFERENCE,
                    unitState = OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED),
                ),
                "${voice.voiceId}:reference",
            )
            ReaderLogger.info("OfflineTtsDownload", "Voice task succeeded: run=$runId, voice=${voice.voiceId}, version=${voice.version}")
        } catch (cancellation: CancellationException) {
            ReaderLogger.debug("OfflineTtsDownload", "Voice task cancelled: run=$runId, voice=${voice.voiceId}")
            throw cancellation
        } catch (error: Exception) {
            ReaderLogger.warn("OfflineTtsDownload", "Voice task failed: run=$runId, voice=${voice.voiceId}, reason=${error.javaClass.simpleName}")
            // Any non-cancellation failure marks both files of the voice FAILED, since the failure
            // is not attributed to one kind.
            reporter.emit(
                StateEvent.VoiceFileState(
                    voiceId = voice.voiceId,
                    kind = OfflineVoiceAssetKind.DEMO,
                    unitState = OfflineDownloadUnitRecord(
                        status = OfflineDownloadUnitStatus.FAILED,
                        error = error.javaClass.simpleName,
                    ),
                ),
                "${voice.voiceId}:demo",
            )
            reporter.emit(
                StateEvent.VoiceFileState(
                    voiceId = voice.voiceId,
                    kind = OfflineVoiceAssetKind.REFERENCE,
                    unitState = OfflineDownloadUnitRecord(
                        status = OfflineDownloadUnitStatus.FAILED,
                        error = error.javaClass.simpleName,
                    ),
                ),
                "${voice.voiceId}:reference",
            )
        }
    }

    // ── 执行协程 ──

    private suspend fun executeRun(runId: String) {
        // 进入执行前再次校验 run 最新态，避免已被替代的 run 继续触发下载与写回。
        val current = runStore.readLatestRun()?.takeIf { it.runId == runId }
        // The run is skipped when the latest stored run has another id, for example because a
        // newer run replaced it, or when it is already FINISHED.
        if (current == null) {
            ReaderLogger.debug("OfflineTtsDownload", "Run snapshot no longer current: id=$runId")
            return
        }
        if (current.status == OfflineTtsDownloadRunStatus.FINISHED) {
            ReaderLogger.debug("OfflineTtsDownload", "Run already finished: id=$runId")
            return
        }
        ReaderLogger.info(
            "OfflineTtsDownload",
            "Run processing: id=$runId, modelVersion=${current.catalog.version}, voices=${current.catalog.voices.size}"
        )

        // Load 阶段：以本地已安装的版本为准校正状态，而不是以数据库中的 succeeded 记录为准。
        // 这样如果本地模型或某个音色资源已被删除，重新进入时就不会被旧的“成功状态”误判为已下载。
        val run = reconcileWithInstalledAssets(current)
        // A voice counts as ready only when both its demo and reference files are SUCCEEDED.
        val readyVoices = run.voices.count {
            it.demo.status == OfflineDownloadUnitStatus.SUCCEEDED &&
                it.reference.status == OfflineDownloadUnitStatus.SUCCEEDED
        }
        ReaderLogger.info(
            "OfflineTtsDownload",
            "Assets reconciled: id=$runId, modelReady=${run.model.status == OfflineDownloadUnitStatus.SUCCEEDED}, readyVoices=$readyVoices/${run.voices.size}"
        )
        // The transform ignores the stored value and writes the reconciled snapshot with RUNNING
        // status, replacing stored unit states with the on-disk view.
        runStore.updateRun(runId) {
            run.copy(status = OfflineTtsDownloadRunStatus.RUNNING)
        }

        // 进入 Download 阶段
        val stateEvents = Channel<StateEvent>(Channel.UNLIMITED)
        val stateWriter = startStateWriter(runId, stateEvents)
        val reporter = StateReporter(stateEvents)
        try {
            downloadResources(run = run, reporter = reporter)
        } finally {
            // Closing lets the writer finish draining queued events. If the run is being
            // cancelled, the writer is cancelled instead. The join runs under NonCancellable so no
            // writer is left touching the run once this method exits.
            stateEvents.close()
            if (!coroutineContext.isActive) {
                stateWriter.cancel()
            }
            withContext(NonCancellable) { stateWriter.join() }
        }

        // 下载完成，回写终态
        val endedRun = runStore.updateRun(runId) { current ->
            if (!current.allTerminal()) {
                // If any unit is still not terminal, the run is INTERRUPTED. Otherwise the model
                // alone decides between FINISHED and FAILED, so failed voices do not make the run
                // FAILED.
                current.copy(status = OfflineTtsDownloadRunStatus.INTERRUPTED)
            } else {
                current.copy(
                    status = if (current.model.status == OfflineDownloadUnitStatus.SUCCEEDED) {
                        OfflineTtsDownloadRunStatus.FINISHED
                    } else {
                        OfflineTtsDownloadRunStatus.FAILED
                    }
                )
            }
        }
        // Counts voices with at least one FAILED file; null when updateRun returns no run.
        val failedCount = endedRun?.voices?.count {
            it.demo.status == OfflineDownloadUnitStatus.FAILED ||
                it.reference.status == OfflineDownloadUnitStatus.FAILED
        }
        ReaderLogger.info(
            "OfflineTtsDownload",
            "Run ended: id=$runId, status=${endedRun?.status}, model=${endedRun?.model?.status}, progress=${endedRun?.overallProgressPercent()}, failedVoices=$failedCount"
        )
    }

    private suspend fun reconcileWithInstalledAssets(run: OfflineTtsDownloadRun): OfflineTtsDownloadRun {
        val activeModel = modelInstaller.activeModelInfo()
        // Fails with IllegalArgumentException when an installed model differs from the catalog's
        // model id or version. After this check, activeModel is either null or a match, so the
        // model is SUCCEEDED exactly when a model is installed.
        require(activeModel == null || (activeModel.modelId == run.catalog.modelId && activeModel.version == run.catalog.version)) {
            "Offline model update requires the update gate"
        }
        // 只要当前磁盘上已安装的 active model 与 run 目标版本一致，就认为模型已经可用，无需再次进入下载。
        val reconciledModel = if (activeModel?.modelId == run.catalog.modelId && activeModel.version == run.catalog.version) {
            OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED)
        } else {
            // Resetting to pending also clears any stored error, so a file that failed before is
            // retried.
            run.model.toPending()
        }

        // 音色状态逐个对齐到已安装版本：版本一致标记为 succeeded，否则重新标记为 pending。
        val reconciledVoices = run.voices.map { voice ->
            val activeVoice = voiceAssetStore.activeVoice(voice.voiceId)
            // The voice is treated as installed only when the active voice version equals the
            // run's version; otherwise both files are reset to pending and downloaded again.
            if (activeVoice?.version == voice.version) {
                voice.copy(
                    demo = OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED),
                    reference = OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED),
                )
            } else {
                voice.copy(
                    demo = voice.demo.toPending(),
                    reference = voice.reference.toPending(),
                )
            }
        }
        return run.copy(
            model = reconciledModel,
            voices = reconciledVoices,
        )
    }

    // ══════════════════════════════════════════════════════════
    //  公共 API
    // ══════════════════════════════════════════════════════════

    suspend fun cancelActiveRun() {
        // The mutex keeps startRunIfNeeded from registering a new run until the cancelled one has
        // fully ended.
        mutex.withLock {
            val job = runJob?.takeIf { !it.isCompleted }
            val requestedRunId = activeRunId
            job?.let {
                ReaderLogger.info("OfflineTtsDownload", "Run cancellation requested: id=$requestedRunId")
                it.cancel()
            }
            // The join runs under NonCancellable, so the caller's own cancellation cannot cut the
            // wait short while the lock is held.
            withContext(NonCancellable) { job?.join() }
            ReaderLogger.info("OfflineTtsDownload", "Run cancellation settled: id=$requestedRunId")
        }
    }

    /**
     * Reads the volatile job without the mutex. A job that has been created but not started also
     * counts as active.
     */
    fun isRunActive(): Boolean {
        val job = runJob
        return job != null && !job.isCompleted
    }

    suspend fun startRunIfNeeded(runId: String) {
        mutex.withLock {
            val existingJob = runJob?.takeIf { !it.isCompleted }
            // A running job is reused only for the same id; a different id fails with
            // IllegalArgumentException rather than replacing the run.
            if (existingJob?.isActive == true) {
                require(activeRunId == runId) {
                    "Another offline TTS download run is still running"
                }
                ReaderLogger.debug("OfflineTtsDownload", "Run reused: id=$runId")
                return
            }
            // A job that is finishing but not yet completed, such as one being cancelled, is
            // awaited before the new run is registered.
            existingJob?.join()
            activeRunId = runId
            // 使用惰性协程，只有在 start() 后才会真正进入异步执行。
            val startedJob = scope.launch(start = CoroutineStart.LAZY) {
                executeRun(runId)
            }
            runJob = startedJob
            ReaderLogger.info("OfflineTtsDownload", "Run started: id=$runId")
            // 先完成 runId/job 的登记，再启动协程。
            startedJob.start()
        }
    }

    // ── 状态辅助函数 ──

    private fun OfflineDownloadUnitRecord.toPending(): OfflineDownloadUnitRecord =
        copy(status = OfflineDownloadUnitStatus.PENDING, error = null)

    companion object {
        @Volatile
        private var instance: OfflineTtsDownloadRunner? = null

        // Double-checked locking on the volatile field, so concurrent callers share one runner
        // built from OfflineTtsServices.
        fun get(context: Context): OfflineTtsDownloadRunner =
            instance ?: synchronized(this) {
                instance ?: OfflineTtsDownloadRunner(
                    dependencies = OfflineTtsServices.getOrCreate(context),
                ).also { instance = it }
            }
    }

    /**
     * SupervisorJob keeps a failed run or writer job from cancelling the scope, so later runs can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val runStore = dependencies.downloadRunStore
    private val modelInstaller = dependencies.modelInstallationManager
    private val voiceAssetStore = dependencies.voiceAssetStore
    /**
     * Serializes startRunIfNeeded and cancelActiveRun; runJob and activeRunId change only while it
     * is held.
     */
    private val mutex = Mutex()
    @Volatile
    private var runJob: Job? = null
    @Volatile
    private var activeRunId: String? = null
}
