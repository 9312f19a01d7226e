/*
 * Saves the font colour choice, then re-applies the cached background using either the chosen
 * colour or, in auto mode, a colour resolved from the background.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

/**
 * 字体颜色：applyNativeFontColor()。
 */
internal suspend fun applyNativeFontColor(auto: Boolean, color: Int, nativeReaderFragment: NativeReaderFragment) {
                    ReaderPreference.saveNativeFontColor(auto, color)
                    // A pending background takes priority over the saved one. With neither, the
                    // function returns, but the colour preference has already been saved.
                    val currentPackage = NativeReaderFragment.getPendingBackground(nativeReaderFragment)
                        ?: NativeReaderFragment.getSavedBackground()
                        ?: return
                    val savedCustomConfig = ReaderPreference.getCustomBackgroundImageState().takeIf { it.hasHref }
                    val effectiveTextColor = if (auto) {
                        // Auto mode derives the colour from the background colour, plus the custom
                        // image state only when that state has an href, otherwise null.
                        NativeReaderFragment.resolveBackgroundTextColorAction(nativeReaderFragment, currentPackage.backgroundColor, savedCustomConfig)
                    } else {
                        color
                    }
                    NativeReaderFragment.applyCachedBackgroundAction(nativeReaderFragment, effectiveTextColor)
}

internal fun NativeReaderFragment.applyNativeFontColor(enabled: Boolean, color: Int) {
    applyNativeFontColorFromMenu(enabled, color)
}
