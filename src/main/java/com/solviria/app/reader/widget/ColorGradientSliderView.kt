/*
 * Draws a horizontal slider with a rounded gradient track and a white, faintly outlined round
 * thumb, and maps touches along the track to a fraction from 0 to 1. The gradient uses the custom
 * colour array when one is set. Otherwise it uses the mode's stops: seven hues, or eleven
 * lightness steps at the chosen hue. onSizeChanged lays out the track and builds the shader, so
 * colour setters called before the first layout only store their values. Touches clamp the
 * fraction, store it and report it to the listener on down, move and up.
 */
package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

/**
 * Horizontal colour slider: a rounded gradient track (all hues, or dark-to-light at one hue) with
 * a round thumb. The value is a fraction 0..1, reported while dragging to the progress listener.
 */
class ColorGradientSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    enum class Mode { Hue, Lightness }

    private var mode = Mode.Hue
    private var hue = 0f
    /**
     * When set, this overrides the mode's colours until setModeAndHue clears it again.
     */
    private var customTrackColors: IntArray? = null
    /**
     * Always kept within 0..1 by setProgressValue.
     */
    private var progress = 0f
    private var progressListener: ((Float) -> Unit)? = null

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val thumbStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
        color = 0x33000000
    }
    private val trackRect = RectF()

    /** Sets what the track shows; for [Mode.Lightness] the gradient is drawn at [hue] degrees. */
    fun setModeAndHue(mode: Mode, hue: Float = 0f) {
        this.mode = mode
        this.hue = hue
        customTrackColors = null
        updateShader()
        invalidate()
    }

    /** Replaces the track gradient with [colors], left to right. */
    fun setTrackColors(colors: IntArray) {
        customTrackColors = colors
        updateShader()
        invalidate()
    }

    /**
     * Clamps to 0..1 and redraws without calling the listener, so callers can move the thumb
     * without it being reported back as a change.
     */
    fun setProgressValue(fraction: Float) {
        progress = fraction.coerceIn(0f, 1f)
        invalidate()
    }

    fun getProgressValue(): Float = progress

    fun setOnProgressChangedListener(listener: ((Float) -> Unit)?) {
        progressListener = listener
    }

    private fun trackColors(): IntArray = customTrackColors ?: when (mode) {
        // Stops fall at 0, 60, and so on up to 360 degrees, so red appears at both ends of the
        // track.
        Mode.Hue -> IntArray(7) { hslToColor(it * 60, 1f, 0.5f) }
        // Lightness goes from 0.12 at it=0 to 1.0 at it=10; stop 5, for example, is 0.56. This
        // matches the 12..100 range of lightnessToFraction.
        Mode.Lightness -> IntArray(11) { hslToColor(hue.roundToInt(), FIXED_SATURATION, 0.12f + 0.88f * it / 10f) }
    }

    private fun updateShader() {
        // Before layout the track rect is still empty, so no shader is built; onSizeChanged calls
        // this again once the size is known.
        if (width == 0) return
        trackPaint.shader = LinearGradient(trackRect.left, 0f, trackRect.right, 0f, trackColors(), null, Shader.TileMode.CLAMP)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val trackHeight = h * 0.5f
        // Insetting the track by half the height leaves room for the thumb at both ends, since the
        // thumb's radius is nearly that much.
        val inset = h / 2f
        trackRect.set(inset, (h - trackHeight) / 2f, w - inset, (h + trackHeight) / 2f)
        updateShader()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = trackRect.height() / 2f
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint)
        val cx = trackRect.left + trackRect.width() * progress
        val cy = height / 2f
        // Subtracting the stroke width keeps the outlined circle within the view's height.
        val thumbRadius = height / 2f - thumbStroke.strokeWidth
        canvas.drawCircle(cx, cy, thumbRadius, thumbPaint)
        canvas.drawCircle(cx, cy, thumbRadius, thumbStroke)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Keeps the parent from taking over the gesture while dragging, and releases it
                // when the finger lifts.
                parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
                // Example: with the track's left edge at 20 and a width of 200, a touch at x 120
                // gives 0.5. Touches past either end are clamped by setProgressValue.
                val fraction = if (trackRect.width() <= 0f) 0f else (event.x - trackRect.left) / trackRect.width()
                setProgressValue(fraction)
                progressListener?.invoke(progress)
                return true
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * Saturation shared by every Lightness-mode stop.
         */
        private const val FIXED_SATURATION = 0.34f
        private const val MIN_LIGHTNESS = 12
        private const val MAX_LIGHTNESS = 100

        /** Hue in degrees (0..360) to a slider fraction. */
        fun hueToFraction(hue: Int): Float = (hue / 360f).coerceIn(0f, 1f)

        /** Lightness in percent (12..100, the slider's range) to a slider fraction. */
        fun lightnessToFraction(lightness: Int): Float =
            ((lightness - MIN_LIGHTNESS) / (MAX_LIGHTNESS - MIN_LIGHTNESS).toFloat()).coerceIn(0f, 1f)

        /** Opaque colour from hue (degrees), saturation and lightness (0..1). */
        fun hslToColor(hue: Int, saturation: Float, lightness: Float): Int =
            ColorUtils.HSLToColor(floatArrayOf(hue.coerceIn(0, 360).toFloat(), saturation.coerceIn(0f, 1f), lightness.coerceIn(0f, 1f)))
    }
}
