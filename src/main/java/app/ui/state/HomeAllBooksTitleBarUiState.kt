/*
 * Holds what the all-books title bar shows and the callbacks it calls; there is no logic here, so
 * whoever builds it sets every flag.
 */
package app.ui.state

import app.image.source.TextSpec
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode

/**
 * Only the display-mode switch callback takes an argument, a HomeAllBookDisplayMode.
 */
data class HomeAllBooksTitleBarUiState(
    val title : TextSpec,
    val showSelectAll : Boolean,
    val selectAllText : TextSpec,
    val clickSelectAllAction : () -> Unit,
    val showBackButton : Boolean,
    val showCancel : Boolean,
    val clickCancelAction : () -> Unit,
    val showBookCheckBtn : Boolean,
    val clickBookCheckAction : () -> Unit,
    val showDisplayModeSwitchBtn : Boolean,
    val displayModeSwitchBtnImageRes : Int,
    val clickDisplayModeSwitchAction : (mode: HomeAllBookDisplayMode) -> Unit,
    val showGridMode : Boolean,
)
