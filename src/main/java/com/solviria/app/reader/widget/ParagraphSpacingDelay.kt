package com.solviria.app.reader.widget

import kotlinx.coroutines.delay

internal suspend fun applyParagraphSpacingAfterDelay(fragment: SpacingSettingFragment, progress: Int) {
    delay(500)
    try {
        val setting = fragment.paragraphSpacingSetting
        val value = setting.progressToValue(progress)
        fragment.applyParagraphSpacing(value)
    } catch (e: Exception) {
        // 设置不可用时直接按进度换算
        val value = progress / 10.0
        fragment.applyParagraphSpacing(value)
    }
}
