/*
 * PDF variant that reduces the chosen theme to its base theme, then saves, applies and syncs day
 * or night from that base.
 */
package com.solviria.app.reader.page

import app.model.ReaderTheme

// 設定 PDF 顏色模式（新對話框）
private suspend fun VisualReaderFragment.setPdfColorModeForNewDialog(colorMode: ReaderTheme) {
    val baseTheme = colorMode.toBaseTheme()
    viewModel.savePdfColorMode(baseTheme)
    applyColorMode(baseTheme.isNight(), baseTheme, triggerInitialStyle = false)
    applyColorModeUi(baseTheme)
    viewModel.setDayNightMode(activity, baseTheme)
}
