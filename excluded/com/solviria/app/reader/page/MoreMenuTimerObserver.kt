/*
 * Forwards each timer state to the more-menu dialog, and returns at once if the timer flow is
 * unavailable.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.observeTimerMenuState() {
    readerViewModel.ttsViewModel?.timerManager?.stateFlow?.collect { state ->
        moreMenuDialog?.setUiState(state)
    }
}
