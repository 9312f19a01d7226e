package org.readium.adapter.txtlegado.navigator.legado.model

import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.txt.b_2

/**
 * A missing chapter index becomes -1; for example, a start of 12 with no end gives the range 12 to
 * 13.
 */
fun Decoration.toTextDecoration(group: String): TextDecoration {
    // A missing start offset falls back to the beginning of the chapter.
    val charStartOffsetInChapter = b_2.c(this.locator.locations) ?: 0
    // Without a stored end offset the decoration covers a single character
    return TextDecoration(id=this.id, chapterIndex =
    b_2.a(this.locator.locations)?:-1, charStartOffsetInChapter=charStartOffsetInChapter
    ,charEndOffsetInChapter=b_2.b(this.locator.locations)?:(charStartOffsetInChapter+1)
    ,group=group,style= Style(this.c(this.g()))
    , origin = this)
}
