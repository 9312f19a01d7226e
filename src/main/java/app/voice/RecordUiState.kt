/*
 * Maps each recording phase to a RecordButton state; Countdown also carries timing values and a
 * label built from elapsed seconds.
 */
package app.voice

import com.solviria.feature.valnetro.impl.widget.RecordButton

// ========== Recording UI State Models ==========

/**
 * Record UI state
 */
sealed class RecordUiState(val state: RecordButton.State) {
    object Idle : RecordUiState(RecordButton.State.IDLE)
    object Recording : RecordUiState(RecordButton.State.RECORDING)
    data class Countdown(
        val timeLeft: Int,
        val elapsedSeconds: Int,
        val progress: Float,
    ) : RecordUiState(RecordButton.State.COUNTDOWN) {
        /**
         * The label shows elapsed time, not time left: elapsedSeconds 7 gives "7s".
         */
        val label: String = "${elapsedSeconds}s"
    }
}
