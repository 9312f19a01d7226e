/*
 * Triggers a background refresh in preferences and stores nothing itself.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

/**
 * 背景预设：savePresetBackground()。
 */
internal suspend fun savePresetBackground() {
                    ReaderPreference.refreshBackground()
}
