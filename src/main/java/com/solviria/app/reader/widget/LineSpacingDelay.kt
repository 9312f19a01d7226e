/*
 * Waits 500 ms, then applies line spacing mapped from progress, with no fallback.
 */
package com.solviria.app.reader.widget

import kotlinx.coroutines.delay

internal suspend fun applyLineSpacingAfterDelay(fragment: SpacingSettingFragment, progress: Int) {
    delay(500)
    fragment.applyLineSpacing(fragment.lineSpacingSetting.progressToValue(progress))
}
