package app.ui.state4

/** What the third-party detail page shows: the source's web page, or the empty (timeout) view. */
sealed class ContentUiState {
    data class WebContentState(val webUrl: String) : ContentUiState()

    object EmptyContentState : ContentUiState()
}
