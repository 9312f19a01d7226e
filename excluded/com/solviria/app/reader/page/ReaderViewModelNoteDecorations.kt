/*
 * Builds navigator decorations for all highlights by appending each highlight's decorations to one
 * list. Only a highlight whose id equals focusedHighlightId gets the focus flag.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.base.app.BaseApp
import org.readium.r2.navigator.Decoration
import app.reader.highlight.Highlight

internal fun ReaderViewModel.noteDecorations(
    allHighlightData: List<Highlight>,
    focusedHighlightId: String?
): List<Decoration> {
    // Empty input yields an empty list.
    val decorations = mutableListOf<Decoration>()
    allHighlightData.forEach {
        val decoration = it.getDecorations(
            isFocus = it.id == focusedHighlightId,
            context = BaseApp.instance
        )
        decorations.addAll(decoration)
    }
    return decorations
}
