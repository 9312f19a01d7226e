/*
 * Forwards each received highlight list unchanged to onHighlightsChanged.
 */
package com.solviria.app.reader.page

import app.reader.highlight.Highlight

internal suspend fun ReaderViewModel.collectHighlights(list: List<Highlight>) {
    onHighlightsChanged(list)
}
