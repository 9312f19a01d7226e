package bririvo

/**
 * 播放状态（密封类）
 */
sealed class PlayState {
    object Stopped : PlayState()    // 停止
    object Playing : PlayState()    // 播放中
    object Paused : PlayState()     // 暂停
    object Loading : PlayState()    // 加载/准备中
    object Buffering : PlayState()  // 缓冲中
    object Ended : PlayState()      // 播放结束
    /**
     * message carries the error text. Every other state is a singleton and is compared by
     * identity.
     */
    data class Error(val message: String) : PlayState() // 播放错误
}
