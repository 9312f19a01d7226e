/*
 * Wraps a PageBackgroundRenderer and exposes its drawable, passing it the reader style settings
 * each time resize is called. close resets the renderer. The settings are read once at
 * construction, so later style changes need a new holder.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import android.graphics.drawable.Drawable
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig

/**
 * 将内部 Canvas 背景封装为普通 Drawable。
 */
class PageBackgroundHolder(invalidate: () -> Unit) : AutoCloseable {
    private val renderer = PageBackgroundRenderer(invalidate)
    private val wallpaper = ReaderStyleConfig.background
    private val color = ReaderStyleConfig.bgColor
    /**
     * The tint is converted from a percentage to 0..255 and truncated: 40 gives 102.
     */
    private val imageStrength = (ReaderStyleConfig.backgroundTintAlpha / 100f * 255f).toInt()
    private val themeOverlay = ReaderStyleConfig.backgroundBlurRadius

    val renderedBackground: Drawable = renderer.createDrawable()

    override fun close() = renderer.reset()

    fun resize(width: Int, height: Int) {
        renderer.updateBackground(
            source = wallpaper,
            baseColor = color,
            tintAlpha = imageStrength,
            blurRadius = themeOverlay,
            width = width,
            height = height
        )
    }
}
