/*
 * Shows a rounded magnifier over a view at given coordinates, built from MagnifierConfig and drawn
 * with a thin circular outline overlay. The platform Magnifier is created on the first show and
 * then reused, and show does nothing below API 29. dismiss only hides a magnifier that already
 * exists, so calling it before show, or on older releases, has no effect.
 */
package ui.magnifier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.Magnifier

/**
 * Concrete magnifier implementation wrapping android.widget.Magnifier.
 * Uses the modern Magnifier API (API 29+).
 */
class ViewMagnifier(
    private val targetView: View,
    private val config: MagnifierConfig = MagnifierConfig()
) : MagnifierController {

    private var magnifier: Magnifier? = null
    /**
     * Built once on first access, using the target view's context for display density.
     */
    private val overlay by lazy { createOverlay(targetView.context) }

    override fun show(x: Float, y: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (magnifier == null) {
                magnifier = Magnifier.Builder(targetView)
                    .setSize(config.size, config.size)
                    .setCornerRadius(config.cornerRadius)
                    .setDefaultSourceToMagnifierOffset(config.offsetX, config.offsetY)
                    .setElevation(config.elevation)
                    .setOverlay(overlay)
                    .build()
            }
            magnifier?.show(x, y)
        }
    }

    override fun dismiss() {
        // The magnifier is only ever created on API 29 and up, so below that this finds null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            magnifier?.dismiss()
        }
    }

    private fun createOverlay(context: Context): Drawable {
        return object : Drawable() {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#40000000")
                style = Paint.Style.STROKE
                // One density-independent pixel, for example 3 pixels at density 3.
                strokeWidth = 1f * context.resources.displayMetrics.density
            }

            override fun draw(canvas: Canvas) {
                // Half a pixel inside the smaller bound; for example, 300 by 200 bounds give a
                // radius of 99.5.
                val radius = minOf(bounds.width(), bounds.height()) / 2f - 0.5f
                canvas.drawCircle(
                    bounds.centerX().toFloat(),
                    bounds.centerY().toFloat(),
                    radius,
                    paint
                )
            }

            override fun setAlpha(alpha: Int) { paint.alpha = alpha }
            override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
            @Suppress("OVERRIDE_DEPRECATION")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }
    }
}
