/*
 * Forwards each timer UI state from a flow to the fragment's more-menu dialog, dropping the update
 * when no dialog is open.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.TimerUiState
import kotlinx.coroutines.flow.FlowCollector

internal class MoreMenuStateCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<TimerUiState> {
    override suspend fun emit(value: TimerUiState) {
        fragment.moreMenuDialog?.updateTimerState(value)
    }
}
