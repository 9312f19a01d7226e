/*
 * Decides whether the appearance stored for the given night preference is dark, then applies that
 * choice. A custom colour decides it through isDarkColor; without one, the colour mode's isNight
 * does. The result is set, logged, then applied.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import app.log.ReaderLogger

internal suspend fun SettingDialogText.applyAppearanceForSystemMode(preferenceNightMode: Boolean) {
    val mode =
        ReaderPreference.getAppearance(preferenceNightMode)
    // 先按背景色判断，未设置背景色时用皮肤的默认值
    val appearanceNightMode =
        mode.customColor?.let { CustomBackgroundImageProcessor.isDarkColor(it) }
            ?: (mode.colorMode.isNight)
    setNightModeOptional(appearanceNightMode)
    ReaderLogger.debug(
        logTag,
        "applyAppearanceForSystemMode: preferenceNight=$preferenceNightMode appearanceNight=$appearanceNightMode"
    )
    applyNightAppearance(appearanceNightMode)
}
