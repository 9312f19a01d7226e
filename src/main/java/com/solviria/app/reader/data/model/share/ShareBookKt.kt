/*
 * Turns a ShareBook into the share screen's UI state by pairing a cover image with the title text.
 */
@file:JvmName("ShareBookKt")

package com.solviria.app.reader.data.model.share

import app.image.source.ImageResource
import app.image.source.TextSpec
import app.share.ui.ShareBookUiState
import app.ui.binding.ImageResData
import com.solviria.app.reader.utils.defaultCoverFor

fun ShareBook.toShareBookUiState() :ShareBookUiState{
    // One colour derived from the title fills both colour slots after the cover path.
    val coverFallBackColor = this.title.defaultCoverFor()
    val textSpec = TextSpec.FromString(this.title)
    val coverImage = ImageResData(
        ImageResource.DrawablePath(this.coverUrl),
        ImageResource.ColorSource(coverFallBackColor),
        ImageResource.ColorSource(coverFallBackColor)
    )
    return ShareBookUiState(
        coverImage,
        textSpec
    )
}
