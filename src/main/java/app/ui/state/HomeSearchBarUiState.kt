package app.ui.state

import app.image.source.TextSpec

/**
 * 搜索栏
 */
data class HomeSearchBarUiState(
    val hint: TextSpec,
    val clickSearchBarAction: () -> Unit
)
