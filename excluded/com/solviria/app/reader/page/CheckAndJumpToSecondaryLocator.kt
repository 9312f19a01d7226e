/*
 * Resolves a locator source against the current publication and jumps the reader there, marking
 * the jump as note-triggered and not from the table of contents. Highlight details are logged only
 * after the jump request.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Publication
import reader.session.OnlineReadingSource

internal suspend fun ReaderViewModel.checkAndJumpToSecondaryLocator(source: LocatorSource) {
    val currentPublication: Publication? = getRepositoryInfo().publication
    // A source that cannot be turned into a locator ends the call with no jump and no log.
    val locator = source.toLocator(currentPublication) ?: return
    jumpToLocatorFromState(
        uiState = JumpLocatorUiState(locator, fromTableOfContent = false),
        isOnlineService = getRepositoryInfo() is OnlineReadingSource,
        triggerSource = JumpTriggerSource.NOTE
    )

    if (source is LocatorSource.Highlight) {
        ReaderLogger.debug("ReaderViewModel", "checkAndJumpToSecondaryLocator: id=${source.id}, highlightStyle=${source.style}")
    }

}
