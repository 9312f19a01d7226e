/*
 * Gathers runtime statistics for an offline text-to-speech engine into report windows and turns
 * them into events that are submitted to ELK in the background. Most public entry points route
 * through dispatchReports, which runs one private step under a single lock and then passes each
 * returned event to emit; the default emit enqueues it on an IO coroutine scope. openWindow starts
 * a loop that calls sample every 30 seconds, and sampleTick closes and renews the window once five
 * minutes have passed on the elapsed clock. Metadata or speed changes close the open window before
 * the change, so each report carries one context. Requests, cache hits and PCM starvation feed
 * whichever window is open, and diagnosticSnapshot reads the same state for a registry set up in
 * create.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.solviria.app.core.utils.DeviceInfo
import events2.OfflineTtsPerformanceEvent
import elk.ElkServiceHolder
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import report.submit

/**
 * 汇总本地 TTS 的运行性能，并经 ELK 上报。
 *
 * 采样期间窗口报表每五分钟生成一次；失败会形成独立事件。
 */
internal class OfflineTtsPerformance(
    metadata: Map<String, Any?>,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
    private val wall: () -> Long = { System.currentTimeMillis() },
    private val readEnvironment: () -> Environment = { Environment() },
    private val emit: (OfflineTtsPerformanceEvent) -> Unit = ::enqueue,
) {
    // Chooses which window counter requestEvents increments; only SUCCESS also adds synthesis and
    // audio time.
    enum class Outcome {
        SUCCESS,
        FAILED,
        CANCELLED,
    }

    // Paired with ErrorType to deduplicate failures, and it picks the fallback type in
    // classifyError.
    enum class Stage {
        MODEL_INITIALIZATION,
        VOICE_LOADING,
        SYNTHESIS,
        PLAYBACK,
    }

    enum class ErrorType {
        OUT_OF_MEMORY,
        FILE_MISSING,
        INVALID_RESOURCE,
        NATIVE,
        INFERENCE,
        PLAYER,
        UNAVAILABLE,
    }

    // Snapshot taken by startRequest; metadata and speedRevision are compared with the live values
    // when the request is recorded.
    class SynthesisRequest(
        val metadata: Map<String, Any?>,
        val speedRevision: Long,
        val startedAt: Long,
        val startedWall: Long,
    ) {
        /**
         * Filled in while the request runs; requestEvents reads these three fields, and frames is
         * turned into audio milliseconds using the sample rate.
         */
        var firstFrameMs: Long? = null
        var frames = 0L
        var backpressureMs = 0L
    }

    // A null field means unknown; sampleEnvironment turns out-of-range temperature and thermal
    // values into null.
    data class Environment(
        val temperatureC: Double? = null,
        val thermalStatus: Int? = null,
        val charging: Boolean? = null,
    )

    /** 累积期统计。元数据或语速变化会关闭旧期，采样中时开启新期。 */
    private inner class ReportWindow(
        val context: Map<String, Any?> = metadata.toMap(),
    ) {
        /**
         * windowStartMs is wall-clock time for the report bounds, while windowEndMs holds
         * elapsed() at creation and is the base for every duration and the five-minute check.
         */
        val windowStartMs: Long = wall()
        val windowEndMs: Long = elapsed()
        /**
         * Building a window samples the environment, which also refreshes the shared environment
         * and environmentSampledAtMs.
         */
        val chargingAtStart = sampleEnvironment().charging
        /**
         * Fixed key set: increment uses getValue, so a name outside this map throws
         * NoSuchElementException instead of adding a key.
         */
        val counters = mutableMapOf<String, Long>(
            "synthesisTimeMs" to 0L,
            "audioDurationMs" to 0L,
            "successCount" to 0L,
            "failedCount" to 0L,
            "cancelledCount" to 0L,
            "cacheHitCount" to 0L,
            "firstFrameTimeSumMs" to 0L,
            "firstFrameSampleCount" to 0L,
            "starvationCount" to 0L,
            "starvationDurationMs" to 0L,
        )
        /**
         * Running maxima and a temperature sum; each stays null or zero until a valid sample
         * arrives, so an empty window reports nulls.
         */
        var firstFrameMaxMs: Long? = null
        var temperatureSampleCount = 0L
        var temperatureSum = 0.0
        var temperatureMaxC: Double? = null
        var thermalStatusMax: Int? = null

        fun increment(name: String, value: Long = 1) {
            counters[name] = counters.getValue(name) + value
        }

        /**
         * Counters come first in the merged map, so extra statistics with the same key override
         * them. The average is null with no samples; for example, three samples summing to 96.0
         * give 32.0. chargingAtEnd samples the environment again at build time.
         */
        fun toEvent(additionalStatistics: Map<String, Any?> = emptyMap()): OfflineTtsPerformanceEvent =
            buildEvent(
                context = context,
                start = windowStartMs,
                end = wall(),
                statistics = counters +
                    additionalStatistics +
                    mapOf(
                        "firstFrameTimeMaxMs" to firstFrameMaxMs,
                        "batteryTemperatureSampleCount" to temperatureSampleCount,
                        "batteryTemperatureAvgC" to temperatureSampleCount.takeIf { it > 0 }?.let { temperatureSum / it },
                        "batteryTemperatureMaxC" to temperatureMaxC,
                        "thermalStatusMax" to thermalStatusMax,
                        "chargingAtStart" to chargingAtStart,
                        "chargingAtEnd" to sampleEnvironment().charging,
                    ),
            )
    }

    // Guards all mutable state below; the sampling coroutine reaches that state only through
    // sample, which takes this lock.
    private val lock = Any()

    // Random per instance and stamped onto every event by buildEvent, so the reports of one
    // instance share it.
    private val sessionId = UUID.randomUUID().toString()

    // Only ever replaced by a merged copy, so snapshots already held by windows and requests keep
    // their contents.
    private var metadata: Map<String, Any?> = metadata.toMap()
    // Stage and error-type pairs already reported; failureEvents emits at most one event per pair
    // over the life of the instance.
    private val failures = mutableSetOf<Pair<Stage, ErrorType>>()
    private var environment = Environment()
    private var environmentSampledAtMs: Long? = null
    // Status text for the snapshot: created, collecting after openWindow, initialized after
    // finishInitialization, or the reason given to stopSampling.
    private var phase = "created"
    // Bumped by every openWindow; the loop captures its own value, so ticks from a replaced loop
    // no longer match and are ignored.
    private var generation = 0L
    // Bumped on each speed change; a request whose captured revision differs has crossed a speed
    // change.
    private var speedRevision = 0L
    private var window: ReportWindow? = null
    // Non-null while a sampling loop is active; ensureWindow, the metadata and speed handlers,
    // closeWindow and the snapshot treat it as the sampling flag.
    private var windowJob: Job? = null
    // Elapsed start of the starvation time not yet credited to a window; null when no segment is
    // open.
    private var starvationStartMs: Long? = null
    private var currentRequest: SynthesisRequest? = null
    private var voiceLoadMs: Long? = null
    private var voiceLoadName: String? = null
    private var initializationTimeMs: Long? = null
    private var engineConfig: OfflineTtsConfiguration? = null
    /** 最近关闭的一期，供诊断快照在没有进行中的窗口时读取。 */
    private var lastCompletedWindow: ReportWindow? = null
    // Elapsed length of lastCompletedWindow, fixed when it closed, so the snapshot does not keep
    // growing afterwards.
    private var lastCompletedWindowDurationMs: Long = 0L
    // Summary of the latest recorded request; it persists across windows until the next one is
    // recorded.
    private var lastCompletedRequestFields: Map<String, Any?>? = null

    init {
        ReaderLogger.info(
            TAG,
            "Offline performance session created: " +
                "sessionId=$sessionId, sdkVersion=${metadata["sdkVersion"]}, " +
                "socModel=${metadata["socModel"]}, memoryBytes=${metadata["memoryBytes"]}, " +
                "memorySource=${metadata["memorySource"]}",
        )
    }

    // Runs applyMetadataChange under the lock and emits the report of the window it closed, if
    // any.
    fun updateMetadata(values: Map<String, Any?>) {
        dispatchReports { applyMetadataChange(values) }
    }

    /** 保存供诊断快照展示的配置。 */
    fun setEngineConfig(value: OfflineTtsConfiguration) = synchronized(lock) {
        engineConfig = value
    }

    // Both fields survive until a metadata update changes voiceId, which clears them.
    fun setVoiceLoad(durationMs: Long, name: String) = synchronized(lock) {
        voiceLoadMs = durationMs
        voiceLoadName = name
    }

    fun updateSpeed(speed: Float) {
        dispatchReports { applySpeedChange(speed) }
    }

    // Opens a window and sampling loop only when no loop is active; otherwise the call does
    // nothing.
    fun ensureWindow() = synchronized(lock) {
        if (windowJob == null) openWindow()
    }

    // A waiting signal opens a segment only when none is open and a window exists, and counts it
    // once, so repeated waiting calls do nothing. A non-waiting signal credits the open segment to
    // the current window and ends it; without an open segment it has no effect.
    fun markStarvation(waiting: Boolean) = synchronized(lock) {
        if (waiting && starvationStartMs == null && window != null) {
            starvationStartMs = elapsed()
            window?.increment("starvationCount")
            ReaderLogger.debug(
                TAG,
                "Offline PCM starvation started: sessionId=$sessionId, " +
                    "windowStartMs=${window?.windowStartMs}",
            )
        } else if (!waiting) {
            starvationStartMs?.let {
                ReaderLogger.debug(
                    TAG,
                    "Offline PCM starvation ended: sessionId=$sessionId, " +
                        "segmentDurationMs=${(elapsed() - it).coerceAtLeast(0)}",
                )
            }
            // accumulateStarvation moves the start to now, so it must be cleared afterwards for
            // the segment to end.
            accumulateStarvation()
            starvationStartMs = null
        }
    }

    /** 结束采样并关闭当前窗口。 */
    fun stopSampling(reason: String) {
        dispatchReports { haltSampling(reason) }
    }

    /** 采样一次环境信息；窗口满五分钟时生成 periodic 报表。不属于当前 generation 的采样被忽略。 */
    fun sample(expectedGeneration: Long?) {
        dispatchReports { sampleTick(expectedGeneration) }
    }

    // Captures metadata and speedRevision at start so requestEvents can tell whether context or
    // speed changed during the request; the new request replaces any earlier currentRequest.
    fun startRequest(): SynthesisRequest = synchronized(lock) {
        SynthesisRequest(
            metadata = metadata.toMap(),
            speedRevision = speedRevision,
            startedAt = elapsed(),
            startedWall = wall(),
        ).also { currentRequest = it }
    }

    // Hits that arrive while no window is open are dropped.
    fun recordCacheHit() = synchronized(lock) {
        window?.increment("cacheHitCount")
    }

    /** 当前窗口（没有时取最近关闭的一期）与最近一次请求的诊断快照。 */
    fun diagnosticSnapshot(): OfflineTtsDiagnosticSnapshot = synchronized(lock) {
        // Falls back to the last closed window, so counters stay readable after sampling stops.
        val source = window ?: lastCompletedWindow
        val counters = (source?.counters?.toMap() ?: emptyMap()).toMutableMap()
        // A starvation segment still running is added to the copy only while a window is live; the
        // stored counters are left untouched.
        if (window != null) {
            starvationStartMs?.let {
                counters["starvationDurationMs"] =
                    (counters["starvationDurationMs"] ?: 0L) + (elapsed() - it).coerceAtLeast(0)
            }
        }
        // Durations are measured against the elapsed clock at snapshot time and clamped at zero;
        // the open window's age takes precedence over the stored length of the last closed one.
        OfflineTtsDiagnosticSnapshot(
            windowJob != null,
            phase,
            engineConfig,
            (source?.context ?: metadata).toMap(),
            window?.let { (elapsed() - it.windowEndMs).coerceAtLeast(0) } ?: lastCompletedWindowDurationMs,
            counters.toMap(),
            lastCompletedRequestFields?.toMap(),
            currentRequest?.let { (elapsed() - it.startedAt).coerceAtLeast(0) },
            environment.temperatureC,
            environment.thermalStatus,
            environment.charging,
            environmentSampledAtMs?.let { (elapsed() - it).coerceAtLeast(0) },
            voiceLoadMs,
            voiceLoadName,
            initializationTimeMs,
        )
    }

    // type defaults to classifyError of stage and error, evaluated at the call; a repeated stage
    // and type pair produces no event.
    fun recordFailure(
        stage: Stage,
        error: Throwable? = null,
        type: ErrorType = classifyError(stage, error),
        initializationTimeMs: Long? = null,
    ) {
        dispatchReports { failureEvents(stage, type, error, initializationTimeMs) }
    }

    fun recordRequest(request: SynthesisRequest, outcome: Outcome, sampleRate: Int) {
        dispatchReports { requestEvents(request, outcome, sampleRate) }
    }

    fun finishInitialization(durationMs: Long) {
        dispatchReports { initializationEvents(durationMs) }
    }

    private fun requestEvents(
        request: SynthesisRequest,
        outcome: Outcome,
        sampleRate: Int,
    ): List<OfflineTtsPerformanceEvent> {
        // Clamped so a clock that appears to move backwards never yields negative durations.
        val elapsedMs = (elapsed() - request.startedAt).coerceAtLeast(0)
        val crossedSpeed = request.speedRevision != speedRevision
        // Identity check, so recording an older request does not clear a newer one started since.
        if (currentRequest === request) currentRequest = null
        // 诊断快照的"最近一次合成"字段。
        lastCompletedRequestFields = mapOf(
            "outcome" to outcome.name,
            "voiceId" to request.metadata["voiceId"],
            "synthesisTimeMs" to (elapsedMs - request.backpressureMs).coerceAtLeast(0),
            "audioDurationMs" to request.frames * 1000 / sampleRate,
            "firstFrameMs" to request.firstFrameMs,
            "actualSpeed" to if (crossedSpeed) null else request.metadata["actualSpeed"],
            "crossedSpeed" to crossedSpeed,
        )
        // 上下文相同且未跨越调速时计入当前窗口，否则为该请求单独生成报表。
        val reuseWindow = window?.takeIf { !crossedSpeed && it.context == request.metadata }
        // A request whose speed changed, or whose context differs from the live window's, gets a
        // fresh window whose counters hold only this request, with actualSpeed nulled when the
        // speed was crossed.
        val reportWindow = reuseWindow ?: ReportWindow(
            request.metadata + ("actualSpeed" to if (crossedSpeed) null else request.metadata["actualSpeed"]),
        )
        reportWindow.increment(
            when (outcome) {
                Outcome.SUCCESS -> "successCount"
                Outcome.FAILED -> "failedCount"
                Outcome.CANCELLED -> "cancelledCount"
            },
        )
        // Failed and cancelled requests add only to their count, keeping time totals to successful
        // synthesis.
        if (outcome == Outcome.SUCCESS) {
            reportWindow.increment("synthesisTimeMs", (elapsedMs - request.backpressureMs).coerceAtLeast(0))
            reportWindow.increment("audioDurationMs", request.frames * 1000 / sampleRate)
        }
        // Requests without a first frame are left out of the sum, count and maximum, so the
        // average can be derived as sum divided by sample count.
        request.firstFrameMs?.let {
            reportWindow.increment("firstFrameTimeSumMs", it)
            reportWindow.increment("firstFrameSampleCount")
            reportWindow.firstFrameMaxMs = maxOf(reportWindow.firstFrameMaxMs ?: it, it)
        }
        ReaderLogger.debug(
            TAG,
            "Offline performance request finished: sessionId=$sessionId, " +
                "startedAt=${request.startedAt}, outcome=$outcome, elapsedMs=$elapsedMs, " +
                "backpressureMs=${request.backpressureMs}, firstFrameMs=${request.firstFrameMs}, " +
                "frames=${request.frames}, sampleRate=$sampleRate, " +
                "crossedSpeed=$crossedSpeed, standalone=${reuseWindow == null}, " +
                "actualSpeed=${reportWindow.context["actualSpeed"]}",
        )
        // A reused window reports later when it closes; a standalone one is reported at once,
        // spanning from the request's wall-clock start to now.
        return if (reuseWindow != null) emptyList() else listOf(
            buildEvent(
                context = reportWindow.context,
                start = request.startedWall,
                end = wall(),
                statistics = reportWindow.counters +
                    ("firstFrameTimeMaxMs" to reportWindow.firstFrameMaxMs),
            ),
        )
    }

    // Ends the initialization phase: the sampling loop is stopped and the open window, if any, is
    // folded into one report together with initializationTimeMs.
    private fun initializationEvents(initializationTime: Long): List<OfflineTtsPerformanceEvent> {
        initializationTimeMs = initializationTime
        phase = "initialized"
        windowJob?.cancel()
        windowJob = null
        ReaderLogger.info(
            TAG,
            "Offline performance initialization finished: sessionId=$sessionId, " +
                "durationMs=$initializationTime",
        )
        val statistics = mapOf("initializationTimeMs" to initializationTime)
        // Without a window the report is back-dated by the duration; for example, 1_200 ms ending
        // at wall time 50_000 spans 48_800 to 50_000.
        val event = window?.toEvent(statistics) ?: buildEvent(
            metadata,
            wall() - initializationTime,
            wall(),
            statistics,
        )
        // The window is dropped here without going through closeWindow, so it does not become
        // lastCompletedWindow.
        window = null
        return listOf(event)
    }

    // Called from inside the lock by the synchronized callers; it does not report the window it
    // replaces, so the metadata and speed handlers close that window first.
    fun openWindow() {
        phase = "collecting"
        window = ReportWindow()
        windowJob?.cancel()
        // The loop below captures this value; an older loop's ticks fail sampleTick's generation
        // check.
        val currentGeneration = generation + 1
        generation = currentGeneration
        ReaderLogger.info(
            TAG,
            "Offline performance window opened: sessionId=$sessionId, " +
                "generation=$currentGeneration, windowStartMs=${window?.windowStartMs}, " +
                "actualSpeed=${metadata["actualSpeed"]}, sampleIntervalMs=$SAMPLE_INTERVAL_MS, " +
                "reportIntervalMs=$REPORT_INTERVAL_MS",
        )
        // Cancelling the job ends the loop at its next delay; each tick takes the lock through
        // sample.
        windowJob = scope.launch {
            while (isActive) {
                delay(SAMPLE_INTERVAL_MS)
                sample(currentGeneration)
            }
        }
    }

    private fun applyMetadataChange(values: Map<String, Any?>): List<OfflineTtsPerformanceEvent> {
        // Returns early when every given value already matches, which includes an empty map, so no
        // window is closed for a no-op update.
        if (values.none { (key, value) -> metadata[key] != value }) return emptyList()
        // Closed before the merge so its report carries the old context.
        val event = closeWindow("metadata_changed")
        if (values.containsKey("voiceId") && values["voiceId"] != metadata["voiceId"]) {
            voiceLoadMs = null
            voiceLoadName = null
        }
        metadata = metadata + values
        ReaderLogger.info(
            TAG,
            "Offline performance metadata changed: sessionId=$sessionId, " +
                "modelId=${metadata["modelId"]}, modelVersion=${metadata["modelVersion"]}, " +
                "voiceId=${metadata["voiceId"]}, voiceVersion=${metadata["voiceVersion"]}, " +
                "numThreads=${metadata["numThreads"]}, numSteps=${metadata["numSteps"]}, " +
                "guidanceScale=${metadata["guidanceScale"]}, " +
                "enableMemoryPattern=${metadata["enableMemoryPattern"]}",
        )
        // A new window is opened only when a loop was active; after stopSampling or initialization
        // the change just updates metadata.
        if (windowJob != null) openWindow()
        return event
    }

    private fun applySpeedChange(speed: Float): List<OfflineTtsPerformanceEvent> {
        // Equality with the stored value; an unchanged speed leaves the window and speedRevision
        // alone.
        if (metadata["actualSpeed"] == speed) return emptyList()
        val previous = metadata["actualSpeed"]
        val event = closeWindow("speed_changed")
        // Bumped before reopening so requests started earlier are seen as crossing the change.
        speedRevision += 1
        metadata = metadata + ("actualSpeed" to speed)
        ReaderLogger.info(
            TAG,
            "Offline performance speed changed: sessionId=$sessionId, " +
                "previous=$previous, actualSpeed=$speed, speedRevision=$speedRevision",
        )
        if (windowJob != null) openWindow()
        return event
    }

    // The reason string becomes the phase and is also passed as the close reason.
    private fun haltSampling(reason: String): List<OfflineTtsPerformanceEvent> {
        phase = reason
        if (windowJob != null || window != null) {
            ReaderLogger.info(
                TAG,
                "Offline performance sampling stopped: sessionId=$sessionId, " +
                    "generation=$generation, reason=$reason",
            )
        }
        // The job is cleared before closeWindow so it also drops any open starvation segment
        // instead of carrying it over.
        windowJob?.cancel()
        windowJob = null
        return closeWindow(reason)
    }

    private fun sampleTick(expectedGeneration: Long?): List<OfflineTtsPerformanceEvent> {
        // A null generation skips this check; the loop always passes its captured value.
        if (expectedGeneration != null && expectedGeneration != generation) return emptyList()
        val reportWindow = window ?: return emptyList()
        val sampledEnvironment = sampleEnvironment()
        // Samples outside -50 to 100 °C or not finite are excluded from count, sum and maximum.
        sampledEnvironment.temperatureC
            ?.takeIf { it.isFinite() && it in -50.0..100.0 }
            ?.also { temperature ->
                reportWindow.temperatureSampleCount += 1
                reportWindow.temperatureSum += temperature
                reportWindow.temperatureMaxC = maxOf(
                    reportWindow.temperatureMaxC ?: temperature,
                    temperature,
                )
            }
        // Only thermal status values 0 to 6 count toward the maximum.
        sampledEnvironment.thermalStatus
            ?.takeIf { it in 0..6 }
            ?.let { status ->
                reportWindow.thermalStatusMax = maxOf(reportWindow.thermalStatusMax ?: status, status)
            }
        // Measured from the window's elapsed start; for example, a window opened at 1_000_000
        // closes on the tick at or after 1_300_000, roughly the tenth 30-second tick.
        return if (elapsed() - reportWindow.windowEndMs >= REPORT_INTERVAL_MS) {
            closeWindow("periodic").also {
                // The replacement window starts a new five-minute period with zeroed counters but
                // keeps the same generation and loop.
                window = ReportWindow()
                ReaderLogger.debug(
                    TAG,
                    "Offline performance periodic window renewed: sessionId=$sessionId, " +
                        "windowStartMs=${window?.windowStartMs}",
                )
            }
        } else {
            emptyList()
        }
    }

    // Credits the open segment's time so far and moves its start to now, splitting a long segment
    // across windows; a segment started at 10_000 and credited at 12_500 adds 2_500 and restarts
    // at 12_500.
    private fun accumulateStarvation() {
        val startedAt = starvationStartMs ?: return
        window?.increment("starvationDurationMs", (elapsed() - startedAt).coerceAtLeast(0))
        starvationStartMs = elapsed()
    }

    // Called under the lock by the private steps. It returns at most one event and records the
    // closed window for the snapshot even when the report is skipped.
    fun closeWindow(reason: String): List<OfflineTtsPerformanceEvent> {
        accumulateStarvation()
        val closing = window
        window = null
        // With sampling stopped no window will continue the segment, so it is dropped.
        if (windowJob == null) starvationStartMs = null
        if (closing == null) return emptyList()
        val durationMs = (elapsed() - closing.windowEndMs).coerceAtLeast(0)
        lastCompletedWindow = closing
        lastCompletedWindowDurationMs = durationMs
        ReaderLogger.debug(
            TAG,
            "Offline performance window closing: sessionId=$sessionId, reason=$reason, " +
                "durationMs=$durationMs, temperatureSamples=${closing.temperatureSampleCount}, " +
                "thermalStatusMax=${closing.thermalStatusMax}",
        )
        // Skips only a window with zero elapsed time and no positive counter; any counted activity
        // is reported.
        if (durationMs <= 0 && closing.counters.values.none { it > 0 }) {
            ReaderLogger.debug(
                TAG,
                "Offline performance empty window skipped: sessionId=$sessionId, " +
                    "reason=$reason",
            )
            return emptyList()
        }
        return listOf(closing.toEvent())
    }

    // Reading failures are logged and become an empty Environment, so sampling never throws to its
    // callers.
    private fun sampleEnvironment(): Environment {
        val sampled = try {
            readEnvironment()
        } catch (error: Exception) {
            // 环境信息属可选诊断，采样失败时使用空值继续。
            ReaderLogger.warn(
                TAG,
                "Offline performance environment unavailable: sessionId=$sessionId",
                error,
            )
            Environment()
        }
        // Stores the range-filtered values and the time taken, which the snapshot exposes as age.
        environment = sampled.copy(
            temperatureC = sampled.temperatureC
                ?.takeIf { it.isFinite() && it in -50.0..100.0 },
            thermalStatus = sampled.thermalStatus
                ?.takeIf { it in 0..6 },
        )
        environmentSampledAtMs = elapsed()
        return environment
    }

    // Later maps override earlier keys: statistics replace context entries, and reportId,
    // sessionId and the window bounds always replace both.
    private fun buildEvent(
        context: Map<String, Any?>,
        start: Long,
        end: Long,
        statistics: Map<String, Any?>,
    ): OfflineTtsPerformanceEvent =
        OfflineTtsPerformanceEvent(
            context +
                statistics +
                mapOf(
                    "reportId" to UUID.randomUUID().toString(),
                    "sessionId" to sessionId,
                    "windowStartMs" to start,
                    "windowEndMs" to end,
                ),
        )

    // Reports a failure as a zero-length window at the current wall time, with the current
    // metadata as context.
    private fun failureEvents(
        stage: Stage,
        errorType: ErrorType,
        error: Throwable?,
        initializationTime: Long?,
    ): List<OfflineTtsPerformanceEvent> {
        // Set.add returns false for a pair already seen, which suppresses the duplicate.
        if (!failures.add(stage to errorType)) return emptyList()
        ReaderLogger.warn(
            TAG,
            "Offline performance failure recorded: sessionId=$sessionId, " +
                "stage=$stage, errorType=$errorType, errorClass=${error?.javaClass?.simpleName}, " +
                "initializationTimeMs=$initializationTime",
        )
        return listOf(
            buildEvent(
                context = metadata,
                start = wall(),
                end = wall(),
                statistics = mapOf(
                    "failureStage" to stage.name,
                    "errorType" to errorType.name,
                ) + if (initializationTime == null) {
                    emptyMap()
                } else {
                    mapOf("initializationTimeMs" to initializationTime)
                },
            ),
        )
    }

    // The step runs under the lock, but logging and emit run after it is released, so a slow emit
    // does not block other calls.
    private fun dispatchReports(block: () -> List<OfflineTtsPerformanceEvent>) {
        val events = synchronized(lock) { block() }
        events.forEach { event ->
            val params = event.toParams()
            ReaderLogger.info(
                TAG,
                "Offline performance report ready: sessionId=${params["sessionId"]}, " +
                    "reportId=${params["reportId"]}, windowStartMs=${params["windowStartMs"]}, " +
                    "windowEndMs=${params["windowEndMs"]}, actualSpeed=${params["actualSpeed"]}, " +
                    "success=${params["successCount"]}, failed=${params["failedCount"]}, " +
                    "cancelled=${params["cancelledCount"]}, cacheHits=${params["cacheHitCount"]}, " +
                    "synthesisTimeMs=${params["synthesisTimeMs"]}, " +
                    "audioDurationMs=${params["audioDurationMs"]}",
            )
            ReaderLogger.debug(
                TAG,
                "Offline performance environment summary: " +
                    "sessionId=${params["sessionId"]}, reportId=${params["reportId"]}, " +
                    "temperatureSamples=${params["batteryTemperatureSampleCount"]}, " +
                    "temperatureAvgC=${params["batteryTemperatureAvgC"]}, " +
                    "temperatureMaxC=${params["batteryTemperatureMaxC"]}, " +
                    "thermalStatusMax=${params["thermalStatusMax"]}, " +
                    "chargingAtStart=${params["chargingAtStart"]}, " +
                    "chargingAtEnd=${params["chargingAtEnd"]}, " +
                    "starvationCount=${params["starvationCount"]}, " +
                    "starvationDurationMs=${params["starvationDurationMs"]}",
            )
            emit(event)
        }
    }

    companion object {
        private const val TAG = "OfflineTtsPerformance"

        /**
         * Shared by all instances for submissions; it is not cancelled here, so queued submissions
         * can outlive the instance.
         */
        private val SCOPE = CoroutineScope(Dispatchers.IO)

        /** 创建实例并注册其诊断快照源。 */
        fun create(context: Context): OfflineTtsPerformance {
            val appContext = context.applicationContext
            val device = DeviceInfo.of(appContext)
            // Device fields go into the base metadata, so they appear in every report's context.
            return OfflineTtsPerformance(
                metadata = mapOf(
                    "socModel" to device.socModel,
                    "memoryBytes" to device.memoryBytes,
                    "memorySource" to device.memorySource,
                    "sdkVersion" to "1.0.0",
                ),
                readEnvironment = { readEnvironment(appContext) },
            ).also { instance ->
                val snapshot: () -> OfflineTtsDiagnosticSnapshot = instance::diagnosticSnapshot
                // Registers this instance's snapshot; a later create call would register its own
                // reader.
                OfflineTtsDiagnosticsRegistry.setSnapshotReader(snapshot)
            }
        }

        private fun readEnvironment(context: Context): Environment {
            val battery = runCatching {
                // A null receiver returns the current sticky battery broadcast without
                // subscribing; any error leaves battery null.
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }.getOrNull()
            // The extra is in tenths of a degree Celsius, so 315 becomes 31.5; a missing extra or
            // the sentinel gives null.
            val temperature = battery
                ?.takeIf { it.hasExtra(BatteryManager.EXTRA_TEMPERATURE) }
                ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }
                ?.let { it / 10.0 }
            val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // Charging and full count as charging; unknown or missing status stays null.
            val charging = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_STATUS_FULL,
                -> true
                BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                -> false
                else -> null
            }
            // The thermal status API exists only from Android Q, so older versions report null.
            val thermal = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                        ?.currentThermalStatus
                } else {
                    null
                }
            }.getOrNull()
            return Environment(
                temperatureC = temperature,
                thermalStatus = thermal,
                charging = charging,
            )
        }

        private fun enqueue(event: OfflineTtsPerformanceEvent) {
            // 在后台经 ELK 提交事件并请求 flush。
            val params = event.toParams()
            // Read before launching so the log lines can name the report.
            val sessionId = params["sessionId"]
            val reportId = params["reportId"]
            SCOPE.launch {
                try {
                    // With no ELK service the report is dropped and only logged, not retried.
                    if (ElkServiceHolder.service == null) {
                        ReaderLogger.warn(
                            TAG,
                            "Offline performance ELK provider unavailable, report dropped: " +
                                "sessionId=$sessionId, reportId=$reportId",
                        )
                        return@launch
                    }

                    ReaderLogger.debug(
                        TAG,
                        "Offline performance submitting to ELK: sessionId=$sessionId, reportId=$reportId",
                    )
                    // A flush is requested after each submitted event.
                    event.submit()
                    ElkServiceHolder.service?.flush()
                    ReaderLogger.debug(
                        TAG,
                        "Offline performance enqueued and flush requested: " +
                            "sessionId=$sessionId, reportId=$reportId",
                    )
                } catch (error: Exception) {
                    // 投递失败只记录日志。
                    ReaderLogger.warn(
                        TAG,
                        "Offline performance enqueue failed: sessionId=$sessionId, reportId=$reportId",
                        error,
                    )
                }
            }
        }

        /**
         * Exception type is checked before stage; for example, IllegalArgumentException during
         * PLAYBACK gives INVALID_RESOURCE, while a null error during VOICE_LOADING gives
         * UNAVAILABLE.
         */
        private fun classifyError(stage: Stage, error: Throwable?): ErrorType =
            when {
                error is OutOfMemoryError -> ErrorType.OUT_OF_MEMORY
                error is FileNotFoundException -> ErrorType.FILE_MISSING
                error is LinkageError -> ErrorType.NATIVE
                error is IllegalArgumentException -> ErrorType.INVALID_RESOURCE
                else ->
                    when (stage) {
                        Stage.PLAYBACK -> ErrorType.PLAYER
                        Stage.SYNTHESIS -> ErrorType.INFERENCE
                        else -> ErrorType.UNAVAILABLE
                    }
            }

        /**
         * Interval between loop ticks; ten of them make up one report period.
         */
        private const val SAMPLE_INTERVAL_MS = 30_000L
        /**
         * 300_000 ms, compared in sampleTick with the window's elapsed age.
         */
        private const val REPORT_INTERVAL_MS = 5 * 60_000L
    }
}
