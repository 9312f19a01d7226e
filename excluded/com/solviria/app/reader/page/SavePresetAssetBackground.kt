/*
 * Records the asset path as the background for the given reader theme, with no background refresh
 * afterwards.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference
import app.model.ReaderTheme

/**
 * 背景预设：savePresetAssetBackground()。
 */
internal suspend fun savePresetAssetBackground(colorMode: ReaderTheme, assetPath: String) {
                    ReaderPreference.saveColorModeBackground(colorMode, assetPath)
}
