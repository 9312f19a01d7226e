/*
 * Shows a whole-second countdown in a centered text view. start sets the count, shows the first
 * label and posts tick one second later. Each tick decrements, relabels and reposts itself until
 * the count reaches zero, then hides the view and runs the finish callback once. cancel and
 * detaching both drop the pending tick; cancel also clears the callback so it never runs.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solviria.app.reader.R

/**
 * Toast in the reader page that counts down whole seconds (e.g. before the sleep timer stops
 * playback), updating its text each second and hiding itself when it reaches zero.
 */
class CountdownToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    private val textView: TextView
    private var remainingSeconds = 0
    /**
     * Keeps the last format passed to start; a null format on a later start reuses it.
     */
    private var formatter: (Int) -> CharSequence = { "${it}s" }
    private var onFinish: (() -> Unit)? = null

    private val tick = object : Runnable {
        override fun run() {
            // Example: start(3) shows "3s"; the ticks then show "2s" and "1s", and the third tick
            // reaches 0 and finishes.
            remainingSeconds--
            if (remainingSeconds <= 0) {
                visibility = GONE
                // onFinish is cleared before the call, so a callback that calls start again keeps
                // its new callback.
                val finish = onFinish
                onFinish = null
                finish?.invoke()
            } else {
                textView.text = formatter(remainingSeconds)
                postDelayed(this, 1000L)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.countdown_toast, this, true)
        textView = TextView(context).apply { gravity = Gravity.CENTER }
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = GONE
        onNightModeChanged(false)
    }

    /**
     * False once the countdown finishes or is cancelled, since both set or leave the count at
     * zero.
     */
    val isCounting: Boolean get() = remainingSeconds > 0 && visibility == VISIBLE

    /** Starts (or restarts) the countdown from [seconds]; [onFinish] runs once it reaches zero. */
    fun start(seconds: Int, format: ((Int) -> CharSequence)? = null, onFinish: (() -> Unit)? = null) {
        // Removing any pending tick first keeps a restart from leaving two tick chains running.
        removeCallbacks(tick)
        format?.let { formatter = it }
        this.onFinish = onFinish
        remainingSeconds = seconds
        // A zero or negative count hides the view and runs onFinish right away, without posting a
        // tick.
        if (seconds <= 0) {
            visibility = GONE
            this.onFinish = null
            onFinish?.invoke()
            return
        }
        textView.text = formatter(seconds)
        visibility = VISIBLE
        postDelayed(tick, 1000L)
    }

    /** Stops without running the finish callback. */
    fun cancel() {
        removeCallbacks(tick)
        remainingSeconds = 0
        onFinish = null
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // Ignores isNight and reads the color from resources on each call.
        textView.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))
    }
}
