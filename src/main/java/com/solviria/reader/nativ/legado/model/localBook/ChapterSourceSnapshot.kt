/*
 * Holds one chapter's parsed body element, its chapter build result and the text size in sp.
 */
package com.solviria.reader.nativ.legado.model.localBook

import org.jsoup.nodes.Element
import reader.html.ChapterBuilder

data class ChapterSourceSnapshot(
    val bodyElement: Element,
    val buildResult: ChapterBuilder.BuildResult,
    val textSizeSp: Int
)
