package com.solviria.app.reader.widget.voice

import androidx.annotation.DrawableRes

/**
 * What a multi-role plan avatar shows (see [VoiceAvatarResolver]): one drawable (smart plans or
 * no resolvable voice) or up to four voice avatar URLs drawn as a composite.
 */
sealed class VoiceAvatarImage {
    data class DrawableImage(@DrawableRes val drawableRes: Int) : VoiceAvatarImage()

    data class CompositeImages(val images: List<String>) : VoiceAvatarImage()
}
