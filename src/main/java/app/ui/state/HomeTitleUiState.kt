package app.ui.state

import app.ui.binding.ImageResData

/**
 * 头部标题栏
 */
data class HomeTitleUiState(
    val avatarData: ImageResData,
    val avatarClickAction: () -> Unit // 点击头像之后要做的事情
)
