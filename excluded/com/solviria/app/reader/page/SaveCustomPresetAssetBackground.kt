/*
 * Stores a custom preset colour and its asset path for the night-mode flag, without refreshing the
 * background afterwards.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

/**
 * 自定义背景：saveCustomPresetAssetBackground()。
 */
internal suspend fun saveCustomPresetAssetBackground(
    color: Int,
    assetPath: String,
    preferenceNightMode: Boolean
) {
    ReaderPreference.saveCustomPresetAssetColor(
        color,
        assetPath,
        preferenceNightMode
    )
}
