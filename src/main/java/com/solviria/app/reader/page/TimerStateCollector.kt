/*
 * Logs each timer UI state, with its running flag and remaining time, and hands it to the fragment
 * to refresh its timer display.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.TimerUiState
import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger

internal class TimerStateCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<TimerUiState> {
    override suspend fun emit(value: TimerUiState) {
        ReaderLogger.info(
            "VisualReaderFragment",
            "Timer UI状态更新: isRunning=" + value.isTimerRunning + ", remainingTime=" + value.remainingTime
        )
        fragment.updateTimerState(value)
    }
}
