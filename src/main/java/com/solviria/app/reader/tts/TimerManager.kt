package com.solviria.app.reader.tts

import com.solviria.app.reader.page.uistate.TimerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Read-aloud sleep timer: counts down [TimerUiState] once a second in [scope]; when it runs out it
 * stops read-aloud ([onTimeUp]), emits true on the screen-off flow (the reader then lets the screen
 * turn off) and goes back to idle.
 */
class TimerManager(private val scope: CoroutineScope, private val onTimeUp: () -> Unit = {}) {

    private val state = MutableStateFlow(TimerUiState.createDefault())
    private val screenOff = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    private val settingsRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var job: Job? = null
    private var totalMinutes = 0
    private var remainingMillis = 0L

    @get:JvmName("timerStateFlow")
    val timerState: StateFlow<TimerUiState> get() = state.asStateFlow()
    val uiState: StateFlow<TimerUiState> get() = timerState
    val stateFlow: StateFlow<TimerUiState> get() = timerState

    /** Requests to open the timer settings (the speed popup's timer card). */
    val timerSettingsRequests: SharedFlow<Unit> get() = settingsRequests.asSharedFlow()

    fun getTimerState(): StateFlow<TimerUiState> = timerState

    fun getScreenOffFlow(): SharedFlow<Boolean> = screenOff.asSharedFlow()

    /** Starts (or restarts) a countdown of [minutes]. */
    fun start(minutes: Int) {
        job?.cancel()
        totalMinutes = minutes
        remainingMillis = minutes * 60_000L
        run()
    }

    private fun run() {
        publish(true)
        job = scope.launch {
            while (remainingMillis > 0) {
                delay(1_000L)
                remainingMillis = (remainingMillis - 1_000L).coerceAtLeast(0L)
                publish(true)
            }
            job = null
            totalMinutes = 0
            publish(false)
            onTimeUp()
            screenOff.tryEmit(true)
        }
    }

    /** Holds the countdown where it is. */
    fun pause() {
        job?.cancel()
        job = null
    }

    /** Clears the countdown: the timer is off. */
    fun reset() {
        job?.cancel()
        job = null
        totalMinutes = 0
        remainingMillis = 0L
        publish(false)
    }

    /** The user touched the reader: a running countdown starts again from its full time. */
    fun resetTimer() {
        if (job != null) start(totalMinutes)
    }

    /**
     * Ends a timer that no longer counts (it ran out, or was held): the timer sheet calls it on every
     * close, so a countdown set there runs on; the sheet's "off" is pause() and reset().
     */
    fun stop() {
        if (job == null) reset()
    }

    /** The screen went off after the timer ran out: nothing is left to count. */
    fun onScreenOff() {
        if (job == null) reset()
    }

    fun showTimerSettings() {
        settingsRequests.tryEmit(Unit)
    }

    private fun publish(running: Boolean) {
        state.value = state.value.copy(
            isTimerRunning = running,
            remainingTime = TimerUiState.formatRemainingTime(if (running) remainingMillis else 0L),
            totalMinutes = totalMinutes,
        )
    }
}
