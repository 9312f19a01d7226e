/*
 * Draws a record button on the canvas from three values: a state, a countdown fraction and a
 * label. setState and setCountdownProgress only store values and invalidate, and onDraw derives
 * all geometry from the current size on each pass. Colors and sizes are read once from the
 * RecordButton attributes, with dp defaults scaled by the display density. The ring is drawn first
 * as a stroke, then the state picks the filled inner shape.
 */
package com.solviria.feature.valnetro.impl.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.solviria.feature.valnetro.impl.R

/**
 * The record button: a ring around a round inner button (IDLE), a rounded square while recording
 * (RECORDING), and in the countdown the remaining part of the ring as an arc with a label inside
 * (COUNTDOWN).
 */
class RecordButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    enum class State { IDLE, RECORDING, COUNTDOWN }

    /**
     * One Paint and one RectF are reused by every draw, so each branch sets the style, color and
     * rect it needs before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val ringColor: Int
    private val innerColor: Int
    private val countdownBgColor: Int
    private val textColor: Int
    private val ringWidth: Float
    private val innerPadding: Float
    private val squareSize: Float
    private val squareCorner: Float
    private val textSize: Float

    var state: State = State.IDLE
        private set
    /**
     * Remaining countdown fraction, kept within 0..1 by setCountdownProgress and drawn only in
     * COUNTDOWN.
     */
    private var progress = 0f
    private var label = ""

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RecordButton, defStyleAttr, 0)
        val density = resources.displayMetrics.density
        ringColor = a.getColor(R.styleable.RecordButton_rb_ring_color, ContextCompat.getColor(context, R.color.voice_clone_record_record_btn_ring_color))
        innerColor = a.getColor(R.styleable.RecordButton_rb_inner_color, ContextCompat.getColor(context, R.color.voice_clone_record_record_btn_rb_inner_color))
        countdownBgColor = a.getColor(R.styleable.RecordButton_rb_countdown_bg_color, ContextCompat.getColor(context, R.color.voice_clone_record_record_btn_rb_countdown_bg_color))
        textColor = a.getColor(R.styleable.RecordButton_rb_text_color, ContextCompat.getColor(context, R.color.voice_clone_record_record_btn_rb_text_color))
        // The defaults are in dp: at density 2, a 3 dp ring is 6 px.
        ringWidth = a.getDimension(R.styleable.RecordButton_rb_ring_width, 3 * density)
        innerPadding = a.getDimension(R.styleable.RecordButton_rb_inner_padding, 4 * density)
        squareSize = a.getDimension(R.styleable.RecordButton_rb_recording_square_size, 24 * density)
        squareCorner = a.getDimension(R.styleable.RecordButton_rb_recording_corner_radius, 4 * density)
        textSize = a.getDimension(R.styleable.RecordButton_rb_text_size, 14 * density)
        a.recycle()
    }

    fun setState(state: State) {
        this.state = state
        invalidate()
    }

    /** [progress] from 0 to 1 of the countdown that is left, [label] the text in the middle. */
    fun setCountdownProgress(progress: Float, label: String) {
        this.progress = progress.coerceIn(0f, 1f)
        this.label = label
        // The label also serves as the accessibility description, so screen readers announce the
        // countdown text.
        contentDescription = label
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Inset by half the stroke so the ring's outer edge touches the shorter side: a 100x80 px
        // view with a 6 px ring gets a radius of 40 - 3 = 37.
        val radius = minOf(cx, cy) - ringWidth / 2
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ringWidth
        paint.color = ringColor
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        if (state == State.COUNTDOWN) {
            // Starts at 12 o'clock (-90 degrees) and sweeps clockwise: progress 0.25 draws a
            // quarter ring, and 0 draws nothing.
            canvas.drawArc(rect, -90f, 360f * progress, false, paint)
        } else {
            canvas.drawCircle(cx, cy, radius, paint)
        }
        paint.style = Paint.Style.FILL
        // The inner radius stops at the ring's inner edge minus the padding: 37 - 3 - 8 = 26 px
        // for the example above at density 2.
        val inner = radius - ringWidth / 2 - innerPadding
        when (state) {
            State.IDLE -> {
                paint.color = innerColor
                canvas.drawCircle(cx, cy, inner, paint)
            }
            State.RECORDING -> {
                paint.color = innerColor
                // The square's size comes from the attributes, not from the view size; it is only
                // centred on the view.
                rect.set(cx - squareSize / 2, cy - squareSize / 2, cx + squareSize / 2, cy + squareSize / 2)
                canvas.drawRoundRect(rect, squareCorner, squareCorner, paint)
            }
            State.COUNTDOWN -> {
                paint.color = countdownBgColor
                canvas.drawCircle(cx, cy, inner, paint)
                // A text color value of 0 falls back to white.
                paint.color = if (textColor == 0) Color.WHITE else textColor
                paint.textSize = textSize
                paint.textAlign = Paint.Align.CENTER
                // Shifts the baseline by half of ascent plus descent, so the text is centred
                // vertically on cy instead of sitting on it.
                canvas.drawText(label, cx, cy - (paint.descent() + paint.ascent()) / 2, paint)
            }
        }
    }
}
