/*
 * Pairs a PlayState with a duration, and Default holds the same values as the no-argument
 * constructor.
 */
package bririvo

/**
 * 包装播放状态和持续时间的数据类
 */
data class PlayStateData(val playState: PlayState = PlayState.Stopped, val duration: Float = 100f) {
    companion object {
        val Default = PlayStateData(
            playState = PlayState.Stopped,
            duration = 100f,
        )
    }
}
