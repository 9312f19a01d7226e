/*
 * Renders a Drawable into a downscaled ARGB_8888 bitmap and softens it with three rounds of a
 * separable box blur, or draws a Drawable into a given rectangle of a canvas. createBlurredBitmap
 * picks a downsample factor from the blur radius and draws the source through drawDrawable. It
 * then hands the bitmap to blurBitmap, which moves pixels between two arrays through
 * blurHorizontal and blurVertical. The caller's cancellationCheck runs before each round and every
 * 32 rows or columns, and anything it throws recycles the half-built bitmap before being rethrown.
 * The returned bitmap is smaller than width by height whenever downsampling applies, so the caller
 * has to scale it when drawing.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.ceil

/**
 * 背景模糊渲染工具。
 *
 * 负责把 Drawable 按裁剪区域绘制到 Canvas，或把 Drawable 渲染成经过缩放与 fast blur 的位图。
 */
object BlurRenderer {

    fun createBlurredBitmap(
        source: Drawable,
        width: Int,
        height: Int,
        blurRadius: Float,
        cancellationCheck: () -> Unit
    ): Bitmap {
        // The factor grows by one for every 8 pixels of radius and is capped at 4: a radius of 3
        // gives 1, 20 gives ceil(2.5) = 3, and 40 gives 5, clamped to 4. A zero or negative radius
        // keeps full size and skips the blur.
        val downsample = if (blurRadius > 0f) {
            ceil(blurRadius / 8f).toInt().coerceIn(1, 4)
        } else {
            1
        }
        // This is a ceiling division, so no source pixel is dropped: a width of 1080 with factor 3
        // gives 360, and 1081 gives 361. A zero or negative size still yields a 1-pixel bitmap.
        val scaledWidth = ((width + downsample - 1) / downsample).coerceAtLeast(1)
        val scaledHeight = ((height + downsample - 1) / downsample).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(
            scaledWidth,
            scaledHeight,
            Bitmap.Config.ARGB_8888
        )
        try {
            val canvas = Canvas(bitmap)
            drawDrawable(canvas, source, 0, 0, scaledWidth, scaledHeight)
            if (blurRadius > 0f) {
                // The radius is scaled to the smaller bitmap and kept at least 1. For example,
                // blurRadius 20 with factor 3 gives ceil(6.67) = 7.
                blurBitmap(
                    bitmap = bitmap,
                    radius = ceil(blurRadius / downsample)
                        .toInt()
                        .coerceAtLeast(1),
                    cancellationCheck = cancellationCheck
                )
            }
            return bitmap
        } catch (throwable: Throwable) {
            // Any failure, including a cancellation thrown by cancellationCheck, frees the pixel
            // memory, because the bitmap never reaches the caller.
            bitmap.recycle()
            throw throwable
        }
    }

    private fun blurBitmap(
        bitmap: Bitmap,
        radius: Int,
        cancellationCheck: () -> Unit
    ) {
        val width = bitmap.width
        val height = bitmap.height
        // Each round writes the horizontal pass into temp and the vertical pass back into pixels,
        // so after three rounds the result sits in pixels, ready for setPixels.
        val pixels = IntArray(width * height)
        val temp = IntArray(pixels.size)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        repeat(3) {
            cancellationCheck()
            blurHorizontal(
                source = pixels,
                destination = temp,
                width = width,
                height = height,
                radius = radius,
                cancellationCheck = cancellationCheck
            )
            blurVertical(
                source = temp,
                destination = pixels,
                width = width,
                height = height,
                radius = radius,
                cancellationCheck = cancellationCheck
            )
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    private fun blurHorizontal(
        source: IntArray,
        destination: IntArray,
        width: Int,
        height: Int,
        radius: Int,
        cancellationCheck: () -> Unit
    ) {
        // A running sum over a window of 2 * radius + 1 pixels makes each row cost O(width)
        // whatever the radius. Each channel is a truncated integer mean.
        val divisor = radius * 2 + 1
        for (y in 0 until height) {
            // Parsed as (y and 31) == 0, so the check runs on rows 0, 32, 64 and so on.
            if (y and 31 == 0) {
                cancellationCheck()
            }
            val row = y * width
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            // Indices outside the row are clamped to the edge pixel, so the edge colour is
            // repeated. With radius 1 at x = 0, the window is pixels 0, 0 and 1.
            for (x in -radius..radius) {
                val color = source[row + x.coerceIn(0, width - 1)]
                a += Color.alpha(color)
                r += Color.red(color)
                g += Color.green(color)
                b += Color.blue(color)
            }
            for (x in 0 until width) {
                destination[row + x] = Color.argb(
                    a / divisor,
                    r / divisor,
                    g / divisor,
                    b / divisor
                )
                // After writing x, the window slides one step: the pixel at x - radius leaves and
                // the pixel at x + radius + 1 enters, both clamped to the row.
                val oldColor = source[row + (x - radius).coerceIn(0, width - 1)]
                val newColor = source[row + (x + radius + 1).coerceIn(0, width - 1)]
                a += Color.alpha(newColor) - Color.alpha(oldColor)
                r += Color.red(newColor) - Color.red(oldColor)
                g += Color.green(newColor) - Color.green(oldColor)
                b += Color.blue(newColor) - Color.blue(oldColor)
            }
        }
    }

    private fun blurVertical(
        source: IntArray,
        destination: IntArray,
        width: Int,
        height: Int,
        radius: Int,
        cancellationCheck: () -> Unit
    ) {
        // This is the same running-sum scheme as blurHorizontal, applied down each column with a
        // stride of width. Both arrays must hold width * height pixels.
        val divisor = radius * 2 + 1
        for (x in 0 until width) {
            if (x and 31 == 0) {
                cancellationCheck()
            }
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            for (y in -radius..radius) {
                val color = source[y.coerceIn(0, height - 1) * width + x]
                a += Color.alpha(color)
                r += Color.red(color)
                g += Color.green(color)
                b += Color.blue(color)
            }
            for (y in 0 until height) {
                destination[y * width + x] = Color.argb(
                    a / divisor,
                    r / divisor,
                    g / divisor,
                    b / divisor
                )
                val oldColor = source[(y - radius).coerceIn(0, height - 1) * width + x]
                val newColor = source[(y + radius + 1).coerceIn(0, height - 1) * width + x]
                a += Color.alpha(newColor) - Color.alpha(oldColor)
                r += Color.red(newColor) - Color.red(oldColor)
                g += Color.green(newColor) - Color.green(oldColor)
                b += Color.blue(newColor) - Color.blue(oldColor)
            }
        }
    }
    fun drawDrawable(
        canvas: Canvas,
        source: Drawable,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    ) {
        // A copy is needed because bounds returns the drawable's own Rect, which setBounds changes
        // in place.
        val oldBounds = Rect(source.bounds)
        val oldAlpha = source.alpha
        try {
            // 以完全不透明绘制，结束后恢复原有的 alpha 与边界。
            source.alpha = 255
            source.setBounds(left, top, left + width, top + height)
            source.draw(canvas)
        } finally {
            // The finally block restores the bounds and alpha even when draw throws, so a shared
            // drawable is not left resized or forced opaque.
            source.bounds = oldBounds
            source.alpha = oldAlpha
        }
    }
}
