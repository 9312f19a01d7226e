/*
 * Builds the first capture-dialog state from a BookSourceInfo by copying its count and bounds and
 * wiring the six event callbacks into it.
 */
package app.search.state

import com.solviria.app.data.model.domain.search.BookSourceInfo

fun BookSourceInfo.toCaptureUiState(
    onClickIncreaseAction: (BookSourceCaptureUiState) -> Unit,
    onClickDecreaseAction: (BookSourceCaptureUiState) -> Unit,
    onCaptureCountTextChangedAction: (CharSequence, BookSourceCaptureUiState) -> Unit,
    onClickResetAction: () -> Unit,
    onClickConfirmAction: (BookSourceCaptureUiState) -> Unit,
    onClickCloseAction: () -> Unit,
): BookSourceCaptureUiState {
    // The strict comparisons match withCaptureCount. For example, count 5, min 1 and max 5 give
    // canIncrease false and canDecrease true. The count is compared here with no null check, so
    // the domain count is non-null, while the UI state allows null.
    val initCanIncrease = (this.captureCountEachSource < this.maxCaptureCountEachSource)
    val initCanDecrease = (this.captureCountEachSource > this.minCaptureCountEachSource)
    // This builder always sets dialogHasContent to true.
    return BookSourceCaptureUiState(
        dialogHasContent = true,
        // Capture count setting.
        captureCountEachSource = this.captureCountEachSource,
        minCaptureCountEachSource = this.minCaptureCountEachSource,
        maxCaptureCountEachSource = this.maxCaptureCountEachSource,
        // Capture count toggle operation.
        canIncrease = initCanIncrease,
        canDecrease = initCanDecrease,
        // Event action.
        onClickIncreaseAction = onClickIncreaseAction,
        onClickDecreaseAction = onClickDecreaseAction,
        onCaptureCountTextChangedAction = onCaptureCountTextChangedAction,
        onClickResetAction = onClickResetAction,
        onClickConfirmAction = onClickConfirmAction,
        onClickCloseAction = onClickCloseAction,
    )
}
