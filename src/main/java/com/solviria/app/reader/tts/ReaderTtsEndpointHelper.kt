/*
 * Keeps a per-process circuit breaker over a list of TTS endpoints and picks which one a chunk of
 * playback should use. A provider supplies the region list, which is rebuilt into runtime state
 * whenever it changes. beginChunkPlayback picks the first endpoint, reportFailure opens that
 * endpoint's circuit and moves to another, markProbeSucceeded closes a half-open circuit again,
 * and endChunkPlayback clears the selection. In debug mode only the host and port from Reader are
 * used. All shared state is guarded by one lock, and events are submitted only after the lock is
 * released.
 */
package com.solviria.app.reader.tts

import report.submit
import android.os.SystemClock
import com.solviria.app.reader.Reader
import events2.TtsEndpointCircuitOpenEvent
import events2.TtsEndpointRecoveredEvent
import app.log.ReaderLogger

object ReaderTtsEndpointHelper {
    private const val TAG = "ReaderTtsEndpointHelper"

    /**
     * Public copy of the circuit state, so callers of getDebugEndpoints never see the private
     * enum.
     */
    enum class DebugEndpointState {
        HEALTHY,
        HALF_OPEN,
        OPEN
    }

    data class DebugEndpointInfo(
        val host: String,
        val port: Int,
        val weight: Int,
        val state: DebugEndpointState,
        val halfOpenAtEpochMs: Long?,
        val isSelected: Boolean
    )

    /**
     * Mutable circuit state for one endpoint; openUntilElapsedMs is on the
     * SystemClock.elapsedRealtime clock and only means something while state is OPEN.
     */
    private data class EndpointRuntime(
        val endpoint: TtsEndpoint,
        var state: EndpointState = EndpointState.HEALTHY,
        var openUntilElapsedMs: Long = 0L
    )

    private enum class EndpointState {
        HEALTHY,
        OPEN,
        HALF_OPEN
    }

    /**
     * Guards runtimes, lastEndpointsKey, currentEndpoint, debugFixed and cycleCount, which are not
     * volatile and must only be touched inside synchronized(lock).
     */
    private val lock = Any()

    @Volatile
    private var debugMode: Boolean = false

    @Volatile
    private var regionEndpointsProvider: () -> List<TtsEndpoint> = { defaultRegionEndpoints() }

    @Volatile
    private var cooldownSecondsProvider: () -> Long = { defaultCooldownSeconds() }

    @Volatile
    private var baseUrlProvider: () -> String = { defaultBaseUrl() }

    /**
     * Rebuilt from scratch by refreshEndpointsLocked, so all circuit states are lost whenever the
     * endpoint list changes.
     */
    private var runtimes: List<EndpointRuntime> = emptyList()
    /**
     * Signature of the last endpoint list; comparing against it lets a refresh skip rebuilding
     * when nothing changed.
     */
    private var lastEndpointsKey: String = ""
    private var currentEndpoint: TtsEndpoint? = null
    /**
     * True when the current endpoint came from the debug path; reportFailure then opens no circuit
     * for it.
     */
    private var debugFixed: Boolean = false
    /**
     * Number of endpoints tried in the current chunk, counting the first; reportFailure gives up
     * once it reaches the runtime count.
     */
    private var cycleCount: Int = 0

    /**
     * When nothing is selected, currentEndpoint() starts a new selection, so reading the host can
     * reset cycleCount as a side effect.
     */
    fun currentHost(): String = synchronized(lock) { currentEndpoint().host }

    fun currentPort(): Int = synchronized(lock) { currentEndpoint().port }

    fun setDebugFixedMode(enabled: Boolean) {
        synchronized(lock) {
            debugMode = enabled
            ReaderLogger.info(TAG, "updateDebugFixedMode enabled=$enabled")
        }
    }

    fun configureProviders(
        regionEndpointsProvider: () -> List<TtsEndpoint>,
        cooldownSecondsProvider: () -> Long,
        baseUrlProvider: () -> String
    ) {
        synchronized(lock) {
            this.regionEndpointsProvider = regionEndpointsProvider
            this.cooldownSecondsProvider = cooldownSecondsProvider
            this.baseUrlProvider = baseUrlProvider
            // Applying the new list right away resets the current selection if the list differs.
            refreshEndpointsLocked()
        }
    }

    fun beginChunkPlayback(): TtsEndpoint = synchronized(lock) {
        refreshEndpointsLocked()
        // Starts at 1 because the endpoint picked here counts as the first attempt.
        cycleCount = 1
        val endpoint = if (debugMode) {
            fallbackEndpoint()
        } else {
            selectEndpointLocked()
        }
        currentEndpoint = endpoint
        // Records whether this pick came from debug mode, so a later failure knows not to trip a
        // region circuit.
        debugFixed = debugMode
        ReaderLogger.info(TAG, "beginChunkPlayback endpoint=${endpoint.address}, debug=$debugMode")
        logStateSnapshotLocked("initial_selection")
        endpoint
    }

    /**
     * Unlike beginChunkPlayback, this does not store the endpoint it picks or touch cycleCount.
     */
    fun currentOrSelectEndpoint(): TtsEndpoint = synchronized(lock) {
        currentEndpoint ?: run {
            if (debugMode) {
                fallbackEndpoint()
            } else {
                refreshEndpointsLocked()
                selectEndpointLocked()
            }
        }
    }

    fun reportFailure(code: Int, message: String): TtsEndpoint? {
        var openEvent: TtsEndpointCircuitOpenEvent? = null
        val result = synchronized(lock) {
            refreshEndpointsLocked()

            // A debug-fixed endpoint has no circuit of its own, so only region endpoints get
            // opened.
            if (!debugFixed) {
                val current = currentEndpoint
                if (current != null) {
                    val runtime = runtimes.firstOrNull { it.endpoint.address == current.address }
                    if (runtime != null) {
                        runtime.state = EndpointState.OPEN
                        // For example, a 30 second cooldown gives openUntilElapsedMs = now +
                        // 30000; a negative cooldown is clamped to 0, so the circuit can go
                        // half-open at the next selection.
                        runtime.openUntilElapsedMs =
                            SystemClock.elapsedRealtime() + cooldownSecondsProvider().coerceAtLeast(0L) * 1000L
                        openEvent = TtsEndpointCircuitOpenEvent(
                            baseUrl = baseUrlProvider(),
                            ttsHost = current.address,
                            reason = "code=$code,message=$message"
                        )
                    }
                }
            }

            if (debugMode) {
                val endpoint = fallbackEndpoint()
                // Debug mode has exactly one endpoint, so if it already failed there is nowhere
                // left to switch.
                if (currentEndpoint?.address == endpoint.address) {
                    ReaderLogger.warn(TAG, "debug endpoint cycle failed endpoint=${endpoint.address}, no further switch")
                    null
                } else {
                    currentEndpoint = endpoint
                    debugFixed = true
                    cycleCount += 1
                    ReaderLogger.warn(TAG, "switch to debug endpoint=${endpoint.address}, cycle=${cycleCount}")
                    logStateSnapshotLocked("switch_to_debug")
                    endpoint
                }
            } else {
                // With 3 runtimes the chunk starts at 1; the first failure switches (cycle 2), the
                // second switches (cycle 3), and the third returns null.
                val maxSpan = runtimes.size.coerceAtLeast(1)
                if (cycleCount >= maxSpan) {
                    ReaderLogger.warn(TAG, "endpoint cycle exhausted count=$cycleCount, size=${runtimes.size}")
                    null
                } else {
                    val next = selectEndpointLocked()
                    currentEndpoint = next
                    debugFixed = false
                    cycleCount += 1
                    ReaderLogger.warn(TAG, "switch endpoint=${next.address}, cycle=$cycleCount/${runtimes.size}")
                    logStateSnapshotLocked("switch_after_cycle_failure")
                    next
                }
            }
        }

        // Submitted after the lock is released so that event handling never runs while the lock is
        // held.
        openEvent?.let { it.submit() }
        return result
    }

    /**
     * Only a HALF_OPEN endpoint is closed here; calling it on a HEALTHY or OPEN one does nothing
     * and sends no event.
     */
    fun markProbeSucceeded() {
        val event = synchronized(lock) {
            val current = currentEndpoint ?: return@synchronized null
            val runtime = runtimes.firstOrNull { it.endpoint.address == current.address } ?: return@synchronized null
            if (runtime.state == EndpointState.HALF_OPEN) {
                runtime.state = EndpointState.HEALTHY
                runtime.openUntilElapsedMs = 0L
                ReaderLogger.info(TAG, "half-open probe succeeded endpoint=${current.address}")
                TtsEndpointRecoveredEvent(
                    baseUrl = baseUrlProvider(),
                    ttsHost = current.address
                )
            } else {
                null
            }
        }
        event?.let { it.submit() }
    }

    fun endChunkPlayback() {
        ReaderLogger.info(TAG, "endChunkPlayback")
        // Clearing the selection makes the next chunk start a fresh pick with a fresh cycle count.
        synchronized(lock) {
            currentEndpoint = null
            debugFixed = false
            cycleCount = 0
        }
    }

    /**
     * These aliases all go through currentHost or currentPort, so they can start a selection in
     * the same way.
     */
    fun selectedPort(): Int = currentPort()

    fun hostName(): String = currentHost()

    fun hostAddress(): String = currentHost()

    fun activePort(): Int = currentPort()

    /**
     * Returns the circuit state of every endpoint for display, sorted by weight from highest to
     * lowest, and moves expired OPEN circuits to HALF_OPEN as it goes.
     */
    fun getDebugEndpoints(): List<DebugEndpointInfo> = synchronized(lock) {
        refreshEndpointsLocked()
        val now = SystemClock.elapsedRealtime()
        val wallClockNow = System.currentTimeMillis()
        runtimes.forEach { runtime ->
            if (runtime.state == EndpointState.OPEN && now >= runtime.openUntilElapsedMs) {
                runtime.state = EndpointState.HALF_OPEN
            }
        }
        // Marks the endpoint in use, or in region mode the one that would be picked next; in debug
        // mode nothing is marked, because the fallback endpoint is not in the list.
        val selectedAddress = when {
            currentEndpoint != null && !debugFixed -> currentEndpoint!!.address
            !debugMode && !debugFixed -> selectEndpointLocked().address
            else -> null
        }
        // halfOpenAt turns the remaining elapsed time into wall-clock time; with 12000 ms left it
        // is currentTimeMillis() + 12000.
        runtimes.map { runtime ->
            val halfOpenAt = if (runtime.state == EndpointState.OPEN) {
                (runtime.openUntilElapsedMs - now).coerceAtLeast(0L) + wallClockNow
            } else {
                null
            }
            DebugEndpointInfo(
                host = runtime.endpoint.host,
                port = runtime.endpoint.port,
                weight = runtime.endpoint.weight,
                state = when (runtime.state) {
                    EndpointState.HEALTHY -> DebugEndpointState.HEALTHY
                    EndpointState.OPEN -> DebugEndpointState.OPEN
                    EndpointState.HALF_OPEN -> DebugEndpointState.HALF_OPEN
                },
                halfOpenAtEpochMs = halfOpenAt,
                isSelected = runtime.endpoint.address == selectedAddress
            )
        }.sortedWith(compareByDescending<DebugEndpointInfo> { it.weight })
    }

    private fun currentEndpoint(): TtsEndpoint {
        // beginChunkPlayback takes the same lock again, which is allowed because synchronized
        // locks are reentrant.
        return currentEndpoint ?: beginChunkPlayback()
    }

    /**
     * The preference order is HEALTHY, then HALF_OPEN, then OPEN, so some endpoint is always
     * returned; Reader's endpoint is used only when there are no runtimes at all.
     */
    private fun selectEndpointLocked(): TtsEndpoint {
        val now = SystemClock.elapsedRealtime()
        // A circuit whose cooldown has passed becomes HALF_OPEN here, so the next pick can probe
        // it.
        runtimes.forEach { runtime ->
            if (runtime.state == EndpointState.OPEN && now >= runtime.openUntilElapsedMs) {
                runtime.state = EndpointState.HALF_OPEN
            }
        }
        val active = runtimes.filter { it.state == EndpointState.HEALTHY }
        val halfOpen = runtimes.filter { it.state == EndpointState.HALF_OPEN }

        val selected = pickByLowestWeight(active) ?: pickByLowestWeight(halfOpen) ?: run {
            // 全部熔断时兜底按权重选一个，避免直接中断
            val open = runtimes.filter { it.state == EndpointState.OPEN }
            pickByLowestWeight(open)
        }

        return selected?.endpoint ?: fallbackEndpoint()
    }

    /**
     * Keeps the candidate with the largest weight; because the comparison is strict, a tie keeps
     * the earlier one. Returns null for an empty list.
     */
    private fun pickByLowestWeight(candidates: List<EndpointRuntime>): EndpointRuntime? {
        var minEndpoint: EndpointRuntime? = null
        candidates.forEach { endpoint ->
            if (minEndpoint == null || endpoint.endpoint.weight > minEndpoint!!.endpoint.weight) {
                minEndpoint = endpoint
            }
        }

        return minEndpoint
    }

    /**
     * Builds an endpoint from the host and port that Reader supplies, called fresh on each use.
     */
    private fun fallbackEndpoint(): TtsEndpoint {
        return TtsEndpoint(
            host = Reader.ttsHost().invoke(),
            port = Reader.ttsPort().invoke()
        )
    }

    /**
     * Drops entries with a blank host or a port outside 1..65535. If none are left, Reader's
     * endpoint is used as a one-item list, so runtimes is never empty after this runs.
     */
    private fun refreshEndpointsLocked() {
        val fromProvider = regionEndpointsProvider()
            .filter { it.host.isNotBlank() && it.port in 1..65535 }
        val effective = if (fromProvider.isEmpty()) listOf(fallbackEndpoint()) else fromProvider
        // Each entry is the address, a colon and the weight, joined with "|", so a change in
        // weight alone also triggers a rebuild.
        val key = effective.joinToString("|") { "${it.address}:${it.weight}" }
        if (key == lastEndpointsKey) return

        lastEndpointsKey = key
        runtimes = effective.map { EndpointRuntime(endpoint = it) }
        // The old selection may point to an endpoint that is no longer in the list, so the chunk's
        // selection state is reset as well.
        currentEndpoint = null
        debugFixed = false
        cycleCount = 0
        ReaderLogger.info(TAG, "region endpoints refreshed count=${runtimes.size}")
    }

    private fun logStateSnapshotLocked(reason: String) {
        val now = SystemClock.elapsedRealtime()
        val current = currentEndpoint
        val currentInfo = when {
            current == null -> "none"
            debugFixed -> "{host=${current.host},port=${current.port},weight=${current.weight},state=FIXED,source=DEBUG}"
            else -> {
                val runtime = runtimes.firstOrNull { it.endpoint.address == current.address }
                val state = runtime?.state ?: "UNKNOWN"
                "{host=${current.host},port=${current.port},weight=${current.weight},state=$state,source=REGION}"
            }
        }
        // Lists every node except the current region endpoint. When the current endpoint is
        // debug-fixed it is not in the list, so all nodes are shown.
        val others = runtimes
            .filter { current == null || it.endpoint.address != current.address || debugFixed }
            .joinToString(prefix = "[", postfix = "]") { runtime ->
                val remaining = if (runtime.state == EndpointState.OPEN) {
                    (runtime.openUntilElapsedMs - now).coerceAtLeast(0L)
                } else 0L
                "{host=${runtime.endpoint.host},port=${runtime.endpoint.port},weight=${runtime.endpoint.weight},state=${runtime.state},cooldownRemainingMs=$remaining,source=REGION}"
            }
        ReaderLogger.info(
            TAG,
            "endpointSnapshot reason=$reason,debugMode=$debugMode,current=$currentInfo,otherNodes=$others"
        )
    }

    /**
     * With these defaults the region list is empty, so refreshEndpointsLocked falls back to
     * Reader's endpoint until configureProviders is called.
     */
    private fun defaultRegionEndpoints(): List<TtsEndpoint> = emptyList()

    private fun defaultCooldownSeconds(): Long = 30L

    private fun defaultBaseUrl(): String = ""
}
