/*
 * A Drawable that fills its bounds with one bitmap and picks which part of the scaled image
 * overflows by a clamped focus point instead of always the center. draw recomputes the target
 * rectangle from the current bounds on every call, while setAlpha and setColorFilter only change
 * the shared paint and request a redraw.
 */
package com.solviria.app.reader.page

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Scales the bitmap to cover its bounds and shifts the overflow by the given
 * relative focus position (0..1 on each axis).
 */
internal class BitmapFocusDrawable(
    private val bitmap: Bitmap,
    positionX: Float,
    positionY: Float
) : Drawable() {
    /**
     * Clamping keeps the image touching the bounds, since a focus outside 0..1 would shift it past
     * an edge.
     */
    private val focusX = positionX.coerceIn(0f, 1f)
    private val focusY = positionY.coerceIn(0f, 1f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val destRect = android.graphics.RectF()

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Bounds with no width or height draw nothing.
        if (bounds.isEmpty) return

        // The larger ratio makes both axes cover the bounds; e.g. bounds 100x200 and a 50x50
        // bitmap give scale 4 and a 200x200 image, so overflowX is 100, overflowY is 0, and focusX
        // 0.5 moves left by 50.
        val scale = kotlin.math.max(
            bounds.width().toFloat() / bitmap.width.toFloat(),
            bounds.height().toFloat() / bitmap.height.toFloat()
        )
        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        val overflowX = (scaledWidth - bounds.width()).coerceAtLeast(0f)
        val overflowY = (scaledHeight - bounds.height()).coerceAtLeast(0f)
        val left = bounds.left - overflowX * focusX
        val top = bounds.top - overflowY * focusY
        destRect.set(left, top, left + scaledWidth, top + scaledHeight)
        canvas.drawBitmap(bitmap, null, destRect, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
