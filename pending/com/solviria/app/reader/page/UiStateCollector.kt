package com.solviria.app.reader.page

import com.solviria.app.reader.page.uistate.ErrorBarUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the menu whenever an error bar becomes visible; a hidden error bar leaves the menu state
 * unchanged.
 */
internal class UiStateCollector(
    private val viewModel: ReaderViewModel,
) : FlowCollector<ErrorBarUiState> {
    override suspend fun emit(value: ErrorBarUiState) {
        if (value.isVisible) viewModel.setMenuExpand(true)
    }
}
