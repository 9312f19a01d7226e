/*
 * Draws a small battery icon whose inner fill shows a charge fraction, and reads the device's
 * current charge fraction from the battery status broadcast. createBatteryDrawable takes its size
 * from two dimension resources and clamps the fraction to 0..1 before passing it to the private
 * drawable. getBatteryFraction supplies such a fraction. The drawable lays out all its shapes in
 * its own intrinsic width and height, then scales them to whatever bounds it is given.
 */
package com.solviria.app.reader.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.BatteryManager
import com.solviria.app.core.R

object BatteryUtils {
    fun createBatteryDrawable(modeResources: Resources, percent: Float, color: Int): Drawable {
        val width = modeResources.getDimensionPixelSize(R.dimen.dp_20)
        val height = modeResources.getDimensionPixelSize(R.dimen.dp_10)
        // Clamping means a fraction of 1.3 draws as full and -0.2 draws as empty.
        return BatteryDrawable(width, height, percent.coerceIn(0f, 1f), color)
    }

    fun getBatteryFraction(context: Context): Float {
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent; the result may be null.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 0) ?: 0
        // For example, level 45 with scale 100 gives 0.45; a null intent or missing extras give
        // scale 0 and so 0f, which avoids dividing by zero.
        return if (scale > 0) {
            (level.toFloat() / scale).coerceIn(0f, 1f)
        } else {
            0f
        }
    }

    /**
     * The fill fraction is fixed at construction, so a changed charge level needs a new drawable.
     */
    private class BatteryDrawable(
        private val width: Int,
        private val height: Int,
        private val percent: Float,
        color: Int
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            // Empty bounds fall back to the intrinsic size, which makes the scale below exactly 1.
            val targetWidth = bounds.takeIf { !it.isEmpty }?.width() ?: width
            val targetHeight = bounds.takeIf { !it.isEmpty }?.height() ?: height
            val save = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            // For example, a 20x10 px intrinsic size drawn into 40x20 bounds is scaled by 2 on
            // both axes.
            canvas.scale(
                targetWidth.toFloat() / width.toFloat(),
                targetHeight.toFloat() / height.toFloat()
            )
            drawBattery(canvas)
            // Restoring undoes the translate and scale so they do not carry over to the caller's
            // later drawing.
            canvas.restoreToCount(save)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        override fun getIntrinsicWidth(): Int {
            return width
        }

        override fun getIntrinsicHeight(): Int {
            return height
        }

        private fun drawBattery(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // The outline stroke is 10% of the height, and the body takes the left 88% of the
            // width; the half-stroke inset keeps the stroke inside that area.
            val strokeWidth = h * 0.1f
            val bodyWidth = w * 0.88f
            val inset = strokeWidth / 2f

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            canvas.drawRoundRect(
                RectF(inset, inset, bodyWidth - inset, h - inset),
                h / 4f,
                h / 4f,
                paint
            )

            paint.style = Paint.Style.FILL
            // The cap spans 93% to 100% of the width, leaving a gap after the body, which ends at
            // 88%.
            val capLeft = w * 0.93f
            val capTop = h * 0.35f
            val capRight = w
            val capBottom = h * 0.65f
            canvas.drawRoundRect(
                RectF(capLeft, capTop, capRight, capBottom),
                strokeWidth,
                strokeWidth,
                paint
            )

            val padding = h * 0.25f
            // 按电量（0-1）等比例填充电池身体区域
            val fillRight = (bodyWidth - 2f * padding) * percent + padding
            // At percent 0, fillRight equals padding, so no fill is drawn.
            if (fillRight > padding) {
                canvas.drawRoundRect(
                    RectF(
                        padding,
                        padding,
                        fillRight,
                        h - padding
                    ),
                    strokeWidth,
                    strokeWidth,
                    paint
                )
            }
        }
    }
}
