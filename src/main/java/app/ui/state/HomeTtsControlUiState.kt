package app.ui.state

import app.ui.binding.ImageResData

/**
 * TTS 控制面板状态。
 */
data class HomeTtsControlUiState(
    val isVisible: Boolean = false,
    val isPlaying: Boolean = false,
    val cover: ImageResData = ImageResData(),
    val title: String = "",
    val playPauseAction: () -> Unit = {},
    val stopAction: () -> Unit = {},
    val onClick: () -> Unit = {},
)
