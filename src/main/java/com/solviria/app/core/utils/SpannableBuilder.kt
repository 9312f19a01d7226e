package com.solviria.app.core.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

/**
 * Styles parts of [text]: each call marks the first occurrence of a part (a part not in the text
 * is left alone); [build] gives the styled text.
 */
class SpannableBuilder(private val text: String) {
    private val spannable = SpannableString(text)

    fun setForegroundColor(part: String, color: Int): SpannableBuilder = apply {
        span(part, ForegroundColorSpan(color))
    }

    /** [part] becomes tappable (needs a LinkMovementMethod on the TextView); it keeps its colour, no underline. */
    fun setClickSpan(part: String, onClick: (View) -> Unit): SpannableBuilder = apply {
        span(part, object : ClickableSpan() {
            override fun onClick(widget: View) = onClick(widget)
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        })
    }

    fun build(): CharSequence = spannable

    private fun span(part: String, what: Any) {
        val start = text.indexOf(part)
        if (part.isEmpty() || start < 0) return
        spannable.setSpan(what, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
