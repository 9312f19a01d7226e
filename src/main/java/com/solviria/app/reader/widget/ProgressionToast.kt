package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.reader.R
import java.util.Locale

/**
 * Toast in the reader page that shows where the reader stands in the book (chapter title and
 * total progression) after a jump, and hides itself after a delay.
 */
class ProgressionToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    private val textView: TextView
    private var pendingHide: Runnable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.progression_toast, this, true)
        textView = TextView(context).apply { gravity = Gravity.CENTER }
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = GONE
        onNightModeChanged(NightModeHelper.isSystemDarkMode(context))
    }

    /** Shows "title  12.3%"; [totalProgression] is 0..1, a null title shows the percentage only. */
    fun show(totalProgression: Double, chapterTitle: String?) {
        textView.text = format(totalProgression, chapterTitle)
        pendingHide?.let { removeCallbacks(it) }
        visibility = VISIBLE
    }

    /** Hides after [afterMilli]; a later show, hide or schedule replaces this one. */
    fun scheduleDismiss(afterMilli: Long = 2000L, onHidden: (() -> Unit)? = null) {
        pendingHide?.let { removeCallbacks(it) }
        val runnable = Runnable { hideNow(onHidden) }
        pendingHide = runnable
        postDelayed(runnable, afterMilli)
    }

    fun hideNow(onHidden: (() -> Unit)? = null) {
        pendingHide?.let { removeCallbacks(it) }
        pendingHide = null
        visibility = GONE
        onHidden?.invoke()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        background = ContextCompat.getDrawable(context, if (isNight) R.drawable.bg_reader_progression_toast_night else R.drawable.bg_reader_progression_toast_day)
        textView.setTextColor(ContextCompat.getColor(context, R.color.reader_color_text_1))
    }

    companion object {
        fun format(totalProgression: Double, chapterTitle: String?): String {
            val percent = String.format(Locale.US, "%.1f%%", totalProgression.coerceIn(0.0, 1.0) * 100)
            return if (chapterTitle.isNullOrBlank()) percent else "$chapterTitle  $percent"
        }
    }
}
