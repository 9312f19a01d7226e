/*
 * Holds a share item's cover image and title text; the title defaults to an empty string.
 */
package app.share.ui

import app.image.source.TextSpec
import app.ui.binding.ImageResData

data class ShareBookUiState(
    val cover: ImageResData = ImageResData(),
    val title: TextSpec = TextSpec.FromString(""),
)
