package feature.emotion

/**
 * 情感增强功能状态。
 */
sealed class EmotionEnhancementState {
    /** 状态尚未确定。 */
    object Undetermined : EmotionEnhancementState()

    /** 功能可用，携带开关状态。 */
    data class Enabled(val isEmotionEnhancementEnabled: Boolean) : EmotionEnhancementState()

    /** 功能不可用，携带开关状态。 */
    data class Disabled(val isEmotionEnhancementEnabled: Boolean) : EmotionEnhancementState()
}
