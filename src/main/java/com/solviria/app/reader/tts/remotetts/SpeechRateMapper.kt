package com.solviria.app.reader.tts.remotetts

/**
 * 将用户选择的语速映射到播放倍速。
 *
 * 实现：
 * - 0.5f ~ 1f 用 1次函数 (x-0.5)/0.5，映射到 0.5 ~ 1.0
 * - 1f 以上用 1次函数 (x-1)/2，映射到 1.0 起
 * - 结果按 0.5f ~ 2f 的边界值修正返回
 */
internal object SpeechRateMapper {

    @Suppress("unused")
    fun toPlaybackRate(uiSpeed: Float): Float {
        // Example: 0.75 gives 0.75, 3.0 gives 2.0, 2.0 gives 1.5; below 1.0 the mapping is the
        // identity.
        val rate = when {
            uiSpeed <= 1f -> {
                // UI 0.5 - 1.0 -> Rate 0.5 - 1.0
                val t = (uiSpeed - 0.5f) / 0.5f
                0.5f + 0.5f * t
            }

            else -> {
                // UI 1.0 - 3.0 -> Rate 1.0 - 2.0
                val t = (uiSpeed - 1.0f) / 2.0f
                1.0f + 1.0f * t
            }
        }
        // Clamping keeps inputs under 0.5 or over 3.0 in range, e.g. 0.2 becomes 0.5 and 5.0
        // becomes 2.0.
        return rate.coerceIn(0.5f, 2.0f)
    }
}
