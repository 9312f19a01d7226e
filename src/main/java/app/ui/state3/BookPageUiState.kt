package app.ui.state3

/**
 * 书籍页内的局部状态。
 */
data class BookPageUiState(
    /** 是否显示更多版本 */
    val showMoreEditions: Boolean = false
)
