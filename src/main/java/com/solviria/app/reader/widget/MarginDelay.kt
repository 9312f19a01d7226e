/*
 * Waits 500 ms, then applies a margin mapped from a slider progress value.
 */
package com.solviria.app.reader.widget

import app.log.ReaderLogger
import kotlinx.coroutines.delay

internal suspend fun applyMarginAfterDelay(fragment: SpacingSettingFragment, progress: Int) {
    delay(500)
    try {
        fragment.applyMargin(fragment.marginSetting.progressToValue(progress))
    } catch (e: Exception) {
        // On failure, progress 80 is applied as 0.8 instead.
        ReaderLogger.error("SpacingSettingFragment", "onStopTrackingTouch: 边距不支持设置")
        // 设置不可用时直接按进度换算
        fragment.applyMargin(progress / 100.0)
    }
}
