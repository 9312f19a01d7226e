/*
 * Waits 500 ms, then applies word spacing mapped from a slider progress value.
 */
package com.solviria.app.reader.widget

import app.log.ReaderLogger
import kotlinx.coroutines.delay

internal suspend fun applyWordSpacingAfterDelay(fragment: SpacingSettingFragment, progress: Int) {
    delay(500)
    try {
        fragment.applyWordSpacing(fragment.wordSpacingSetting.progressToValue(progress))
    } catch (e: Exception) {
        // On failure, progress 25 is applied directly as 0.25.
        ReaderLogger.error("SpacingSettingFragment", "onStopTrackingTouch: 词间距不支持设置")
        // 设置不可用时直接按进度换算
        fragment.applyWordSpacing(progress / 100.0)
    }
}
