/*
 * Maps a navigator Decoration onto the TXT engine's TextDecoration, using the chapter and
 * character offsets stored in its locator.
 */
package org.readium.adapter.txtlegado.navigator.legado.model

import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.charEndOffsetInChapter
import org.readium.r2.shared.publication.txt.charOffsetInChapter

fun Decoration.toTextDecoration(group: String): TextDecoration {
    // A missing start offset becomes 0 and a missing chapter index becomes -1; the style must be a
    // Highlight, or the cast throws.
    val charStartOffsetInChapter = this.locator.locations.charOffsetInChapter ?: 0
    // Without a stored end offset the decoration covers a single character
    return TextDecoration(id=this.id, chapterIndex =
    this.locator.locations.chapterIndex?:-1, charStartOffsetInChapter=charStartOffsetInChapter
    ,charEndOffsetInChapter=this.locator.locations.charEndOffsetInChapter?:(charStartOffsetInChapter+1)
    ,group=group,style= Style((this.style as Decoration.Style.Highlight).tint)
    , origin = this)
}
