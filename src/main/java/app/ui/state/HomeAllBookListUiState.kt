/*
 * Pairs the all-books list items with the display mode used to render them.
 */
package app.ui.state

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState

data class HomeAllBookListUiState(
    val homeAllBookDisplayMode: HomeAllBookDisplayMode,
    val list: MutableList<HomeAllBookUiState>,
)
