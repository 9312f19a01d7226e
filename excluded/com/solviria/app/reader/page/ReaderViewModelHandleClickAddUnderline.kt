/*
 * Saves an underline over a merged CFI range. It hands saveHighlight the target of each
 * intersecting underline result.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.note.SelectionOperateData
import org.readium.r2.shared.util.cfi.CFIUtil

internal suspend fun ReaderViewModel.handleClickAddUnderlineContinue(
    intersectingUnderlineList: List<CfiRelationAnalyzer.CfiRelationResult>,
    mergedParsedCfi: CFIUtil.ParsedCfi,
    injector: ReaderInjector,
    data: SelectionOperateData
) {
    val intersectingHighlightList = intersectingUnderlineList.map {
        it.target
    }
    // Unlike the note path, the selection's locator is used as is, with no merged-locator
    // resolution.
    val originHrefLocator = data.selectionData.locator
    saveHighlight(
        highlightStyle = HighlightStyle.UNDERLINE,
        mergedParsedCfi = mergedParsedCfi,
        intersectingHighlightList = intersectingHighlightList,
        injector = injector,
        originLocator = originHrefLocator
    )
}
