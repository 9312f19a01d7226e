/*
 * Sorts images into icon, line-art or regular kinds, checking size, then class names, then the
 * line-art flag.
 */
package com.solviria.reader.nativ.css.image

import com.solviria.reader.nativ.css.override.Theme

object ImageThemeFilter {

    enum class ImageKind { REGULAR, LINE_ART, ICON }
    enum class Filter { NONE, BRIGHTNESS_0_85, INVERT_AND_BRIGHTNESS }

    fun classifyImage(
        isLineArt: Boolean,
        classes: List<String>,
        widthPx: Int,
        heightPx: Int,
    ): ImageKind {
        // Either side under 32 px makes an icon, so 300x20 qualifies. A zero or negative size
        // skips this test.
        if (widthPx > 0 && heightPx > 0 && (widthPx < 32 || heightPx < 32)) return ImageKind.ICON
        // The prefix test ignores case, so "Icon-large" counts.
        if (classes.any { it.startsWith("icon", ignoreCase = true) }) return ImageKind.ICON
        if (isLineArt) return ImageKind.LINE_ART
        return ImageKind.REGULAR
    }

    fun chooseFilter(theme: Theme, kind: ImageKind): Filter = Filter.NONE
}
