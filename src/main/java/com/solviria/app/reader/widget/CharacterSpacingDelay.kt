/*
 * Waits 500 ms, then applies character spacing mapped from a slider progress value.
 */
package com.solviria.app.reader.widget

import app.log.ReaderLogger
import kotlinx.coroutines.delay

internal suspend fun applyCharacterSpacingAfterDelay(fragment: SpacingSettingFragment, progress: Int) {
    delay(500)
    try {
        fragment.applyCharacterSpacing(fragment.characterSpacingSetting.progressToValue(progress))
    } catch (e: Exception) {
        // On any failure, progress 150 is applied directly as 1.5 instead.
        ReaderLogger.error("SpacingSettingFragment", "onStopTrackingTouch: 字符间距不支持设置")
        // 设置不可用时直接按进度换算
        fragment.applyCharacterSpacing(progress / 100.0)
    }
}
