package app.search.state

import app.image.source.TextSpec

/**
 * Payloads of the UI State of one book source.
 *
 */
data class BookSourceUiState(
    val id: String,
    val name: TextSpec,
    val checked: Boolean,
    private val onClickAction: (BookSourceUiState) -> Unit,
) {
    /**
     * Passes this exact state to the handler, so it sees the current checked value.
     */
    fun onClick() {
        onClickAction.invoke(this)
    }
}
