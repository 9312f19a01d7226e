/*
 * Reads a preference, one for TXT and one shared by every other type, to decide whether the
 * convert balloon was already handled. If it was not, run raises shouldShowBalloon in uiStateFlow,
 * saves the preference, then clears the flag.
 */
package com.solviria.app.reader.page.uistate

import app.model.ReaderBookFileType
import com.solviria.app.reader.preference.ReaderPreference

private class InitialMenuPreferenceTask(
    private val originType: ReaderBookFileType,
    private val manager: ReaderTopMenuStateManager
) {
    // Shows the convert balloon only until it has been shown once for this kind of book.
    suspend fun run() {
        val handledConvert = when (originType) {
            ReaderBookFileType.Txt -> ReaderPreference.isTxtBalloonShown()
            else -> ReaderPreference.isConvertBalloonShown()
        }
        if (handledConvert) return
        manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
            convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(shouldShowBalloon = true)
        )
        when (originType) {
            ReaderBookFileType.Txt -> ReaderPreference.setTxtBalloonShown(true)
            else -> ReaderPreference.setConvertBalloonShown(true)
        }
        // The flag is cleared right after the preference is saved, so uiStateFlow does not keep
        // shouldShowBalloon true once run ends.
        manager.uiStateFlow.value = manager.uiStateFlow.value.copy(
            convertEbookUiState = manager.uiStateFlow.value.convertEbookUiState.copy(shouldShowBalloon = false)
        )
    }
}
