/*
 * Applies a theme picked in the new dialog, saving it first only when persistColorMode is true,
 * then restyling the reader content and its UI.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import app.model.ReaderTheme

// 設定顏色模式（新對話框）
private suspend fun VisualReaderFragment.setColorModeForNewDialog(
    persistColorMode: Boolean,
    colorMode: ReaderTheme,
    preferenceNightMode: Boolean
) {
    if (persistColorMode) {
        viewModel.saveColorMode(colorMode, preferenceNightMode)
    }
    // 傳入當前日夜間模式
    val newMode = viewModel.getColorMode(preferenceNightMode)
    ReaderLogger.debug("VisualReaderFragment", "setColorModeForNewDialog: preferenceNightMode=$preferenceNightMode newMode=$newMode")
    // The night state comes from colorMode, not from preferenceNightMode; newMode only feeds the
    // log.
    applyColorMode(colorMode.isNight(), colorMode, triggerInitialStyle = false)
    applyColorModeUi(colorMode)
}
