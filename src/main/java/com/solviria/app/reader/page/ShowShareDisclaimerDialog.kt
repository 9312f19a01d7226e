/*
 * Saves the don't-remind preference only when requested, then shows the share disclaimer dialog
 * either way.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

/**
 * 展示分享声明对话框“不再提醒我”功能
 */
internal suspend fun showShareDisclaimerDialog(dontRemind: Boolean, viewModel: ReaderViewModel) {
    if (dontRemind) {
        ReaderPreference.saveShareDisclaimerRemind(true)
    }
    viewModel.showShareDisclaimerDialog()
}
