/*
 * Stores a custom preset colour for the night-mode flag, then asks preferences to refresh the
 * background.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

/**
 * 自定义背景：saveCustomPresetBackground()。
 */
internal suspend fun saveCustomPresetBackground(color: Int, preferenceNightMode: Boolean) {
    ReaderPreference.saveCustomPresetColor(color, preferenceNightMode)
    ReaderPreference.refreshBackground()
}
