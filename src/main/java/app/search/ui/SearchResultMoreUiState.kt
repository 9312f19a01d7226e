/*
 * Holds a "more" row's text and a private click action, which callers can run only through
 * invokeClickAction.
 */
package app.search.ui

import app.image.source.TextSpec

data class SearchResultMoreUiState(
    val text: TextSpec,
    private val onClickAction: () -> Unit
) {
    fun invokeClickAction() {
        onClickAction.invoke()
    }
}
