/*
 * Wraps fixed text in a SpannableString and paints the first occurrence of a chosen substring with
 * a linear gradient. withGradient returns the builder for chaining, and getSpannableText returns
 * that same span-carrying instance.
 */
package com.solviria.app.core.utils

import android.graphics.LinearGradient
import android.graphics.Shader
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.CharacterStyle

class GradientTextBuilder(private val fullText: String) {
    private val spannableText = SpannableString(fullText)

    fun getSpannableText(): SpannableString = spannableText

    private fun applySpanEffect(effectText: String, action: (start: Int, end: Int) -> Unit) {
        // Only the first occurrence gets the span. A substring that is not found leaves the text
        // unchanged.
        val start = spannableText.toString().indexOf(effectText)
        if(start != -1) {
            val end = start + effectText.length
            action(start, end)
        }
    }

    fun withGradient(effectText: String, colors: IntArray): GradientTextBuilder {
        // LinearGradient with a color array needs at least two colors, so shorter arrays are
        // skipped.
        if(colors.size < 2) return this
        applySpanEffect(effectText) { start, end ->
            spannableText.setSpan(GradientSpan(effectText, colors), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    private class GradientSpan(private val text: String, private val colors: IntArray) : CharacterStyle() {
        override fun updateDrawState(tp: TextPaint) {
            // The gradient runs to the substring's measured width and down by the text size, so it
            // slopes diagonally. CLAMP holds the end colors past those bounds.
            val width = tp.measureText(text)
            tp.shader = LinearGradient(0f, 0f, width, tp.textSize, colors, null, Shader.TileMode.CLAMP)
        }
    }
}
