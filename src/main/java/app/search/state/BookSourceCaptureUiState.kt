/*
 * Holds the state of the dialog that sets how many results to capture per book source, and sends
 * each user event to callbacks given at construction. The event methods pass the current snapshot
 * to their callback, except reset and close, which pass nothing, so the owner decides the next
 * state. The owner can build that state with withCaptureCount, which recomputes the increase and
 * decrease flags. Because this is a data class, copy keeps the same callbacks.
 */
package app.search.state

/**
 * UI State of BookSource Capture (dialog).
 *
 */
data class BookSourceCaptureUiState(
    val dialogHasContent: Boolean,
    val captureCountEachSource: Int?,
    val minCaptureCountEachSource: Int,
    val maxCaptureCountEachSource: Int,
    val canIncrease: Boolean,
    val canDecrease: Boolean,
    private val onClickIncreaseAction: (BookSourceCaptureUiState) -> Unit,
    private val onClickDecreaseAction: (BookSourceCaptureUiState) -> Unit,
    private val onCaptureCountTextChangedAction: (text: CharSequence, BookSourceCaptureUiState) -> Unit,
    private val onClickResetAction: () -> Unit,
    private val onClickConfirmAction: (BookSourceCaptureUiState) -> Unit,
    private val onClickCloseAction: () -> Unit,
) {

    /**
     * The capture count as text, empty when no count is set.
     *
     */
    val captureCountText: String get() = captureCountEachSource?.toString() ?: ""

    /**
     * A null count, such as an empty text field, turns both buttons off. The value is not clamped:
     * with min 1 and max 10, a value of 10 gives canIncrease false and canDecrease true.
     */
    fun withCaptureCount(newValue: Int?): BookSourceCaptureUiState {
        val canIncrease = newValue != null && newValue < maxCaptureCountEachSource
        val canDecrease = newValue != null && newValue > minCaptureCountEachSource
        return this.copy(captureCountEachSource = newValue, canIncrease = canIncrease, canDecrease = canDecrease)
    }

    /**
     * Both bounds are inclusive, so with min 1 and max 10 both 1 and 10 pass and 11 fails; null
     * always fails.
     */
    fun isCaptureCountValid(): Boolean {
        val captureCount = captureCountEachSource ?: return false
        val countValidRange = IntRange(minCaptureCountEachSource, maxCaptureCountEachSource)
        return captureCount in countValidRange
    }

    /**
     * The raw text is forwarded without parsing.
     */
    fun onCaptureCountTextChanged(text: CharSequence) {
        onCaptureCountTextChangedAction.invoke(text, this)
    }

    fun onClickClose() {
        onClickCloseAction()
    }

    fun onClickConfirm() {
        onClickConfirmAction.invoke(this)
    }

    fun onClickDecrease() {
        onClickDecreaseAction.invoke(this)
    }

    fun onClickIncrease() {
        onClickIncreaseAction.invoke(this)
    }

    fun onClickReset() {
        onClickResetAction()
    }

}
