package bririvo

/**
 * 声音条目的 UI 状态。
 * 注意：此类设计为不可变。通过 `perform...` 函数触发操作，这些函数调用内部存储的 lambda 回调。
 */
data class DemoVoiceUIState(
    val url: String,
    val accessibilityLabel: String,
    val localFilePath: String? = null,
    val selected: Boolean = false,
    val downloadState: DemoAudioDownloadState = DemoAudioDownloadState.NotDownloaded,
    val amplitudesData: List<Int> = List(50) { 0 },
    val playStateData: PlayStateData, // 包装了播放状态和持续时间
    // 不可变回调，接收 DemoVoiceUIState 自身用于操作
    val onClickItemAction: (DemoVoiceUIState) -> Unit,
    val onClickPlayPauseAction: (DemoVoiceUIState) -> Unit,
) {

    // 触发 UI 项点击回调
    fun performClickItem() {
        // Passes this exact immutable instance to the callback, so the handler sees the state the
        // user clicked on. Any change must come back as a new copy.
        onClickItemAction(this)
    }

    // 触发播放/暂停按钮点击回调
    fun performClickPlayPause() {
        // Like performClickItem, the receiver decides play or pause from playStateData on the
        // passed instance.
        onClickPlayPauseAction(this)
    }
}
