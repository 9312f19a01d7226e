/*
 * Saves a note as a highlight by calling saveHighlight with the NOTE style and the selection's
 * locator. The cfi, deleted list, injector and note text are passed through unchanged.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.note.enums.HighlightStyle
import app.reader.highlight.Highlight
import selection.EnhancedSelectionData
import org.readium.r2.shared.util.cfi.CFIUtil

internal suspend fun ReaderViewModel.saveNoteHighlight(
    mergedParsedCfi: CFIUtil.b?,
    deletedHighlightList: MutableList<Highlight>,
    injector: ReaderInjector,
    newNoteText: String,
    selectionData: EnhancedSelectionData,
) {
    this.saveHighlight(
        HighlightStyle.NOTE,
        mergedParsedCfi,
        deletedHighlightList,
        injector,
        newNoteText,
        selectionData.locator
    )
}
