/*
 * Holds search bar display state: start and stop button visibility, enabled flags, image resource
 * IDs, and click callbacks.
 */
package app.ui.state2

data class SearchBarUiState(
    val startSearchBtnVisible: Boolean,
    val startSearchBtnEnable: Boolean,
    val startSearchBtnImgResId: Int,
    val onClickSearchAction: () -> Unit,
    val onClickSearchInputAction: () -> Unit,
    val searchEditTextEnabled: Boolean,
    val stopSearchBtnVisible: Boolean,
    val stopSearchBtnImgResId: Int,
    val onClickStopSearchAction: () -> Unit,
)
