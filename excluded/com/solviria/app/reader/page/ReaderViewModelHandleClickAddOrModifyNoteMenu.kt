/*
 * Continues the add-or-edit-note menu action. It resolves one locator for the merged CFI range and
 * its intersecting styles, checks that locator's quote text, then posts a one-shot event that
 * opens the note editor. The editor's callback saves through saveNoteFromMenu, reusing the merged
 * range and intersecting targets computed before the dialog opened.
 */
package com.solviria.app.reader.page

import androidx.lifecycle.viewModelScope
import app.livedata.Event
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.utils.extensions.getChapterTitle
import kotlinx.coroutines.launch
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.EnhancedSelectionData

internal suspend fun ReaderViewModel.handleClickAddOrModifyNoteMenuContinue(
    mergedParsedCfi: CFIUtil.ParsedCfi,
    intersectingAllStyleList: List<CfiRelationAnalyzer.CfiRelationResult>,
    injector: ReaderInjector,
    selectionData: EnhancedSelectionData,
    noteText: String
) {
    val intersectingHighlightList = intersectingAllStyleList.map {
        it.target
    }
    // If no locator can be resolved, the action ends silently and no dialog appears. The
    // selection's own locator is passed only as a fallback.
    val originHrefLocator = resolveMergedLocator(
        mergedParsedCfi = mergedParsedCfi,
            intersectingHighlightList = intersectingHighlightList,
            injector = injector,
            fallbackLocator = selectionData.locator
        ) ?: return
    val quote = originHrefLocator.h().e()
    // If checkPendingText rejects the quote, no dialog is posted.
    if (!checkPendingText(quote)) {
        return
    }
    // Chapter title and page position come from the selection's locator, not from the merged one.
    messageLiveData.value =
        Event(
            ShowEditNoteDialogUiState(
                show = true,
                noteText = noteText,
                quote = quote,
                chapterTitle = selectionData.locator.getChapterTitle(
                    repositoryInfo.publicationIdentifier
                ),
                pagePosition = selectionData.locator.f().f(),
            ) { editedNote ->
                viewModelScope.launch {
                    saveNoteFromMenu(
                        mergedParsedCfi = mergedParsedCfi,
                        intersectingHighlightList = intersectingHighlightList,
                        injector = injector,
                        editedNote = editedNote,
                        selectionData = selectionData
                    )
                }
            }
        )
}
