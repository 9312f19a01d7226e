/*
 * Waits 500 ms, then applies mapped paragraph spacing.
 */
package com.solviria.app.reader.widget

import kotlinx.coroutines.delay

internal suspend fun applyParagraphSpacingAfterDelay(fragment: SpacingSettingFragment, progress: Int) {
    delay(500)
    try {
        // Failure isn't logged; the fallback divides by 10, so progress 15 gives 1.5.
        fragment.applyParagraphSpacing(fragment.paragraphSpacingSetting.progressToValue(progress))
    } catch (e: Exception) {
        // 设置不可用时直接按进度换算
        fragment.applyParagraphSpacing(progress / 10.0)
    }
}
