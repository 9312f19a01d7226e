/*
 * Builds a horizontal row in code: a text label followed by an arrow image, both styled from the
 * LanguageSelectView attributes. The whole view is the click target. Each tap toggles the expanded
 * flag through setExpanded, which rotates the arrow and rewrites the accessibility description,
 * and then passes the new state to the listener. Callers can also set the state directly with
 * setExpanded, and then the listener does not fire.
 */
package com.solviria.feature.valnetro.impl.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solviria.feature.valnetro.impl.R

/**
 * The sample language switch of the record step: the language name and an arrow. A tap flips the
 * expanded state and reports it to the listener (true: the language sheet should open).
 */
class LanguageSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val languageText = TextView(context)
    private val arrow = ImageView(context)
    /**
     * Starts collapsed, which matches the unrotated arrow and the collapsed description set at the
     * end of init.
     */
    private var expanded = false
    private var onLangClick: ((Boolean) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        languageText.setTextColor(ContextCompat.getColor(context, R.color.voice_clone_record__sample_lang_text_color))
        arrow.setImageResource(R.drawable.ic_voice_sample_lang_arrow_down)
        addView(languageText)
        addView(arrow)
        // showArrow defaults to true, so the arrow is shown unless the layout turns it off.
        val a = context.obtainStyledAttributes(attrs, R.styleable.LanguageSelectView, defStyleAttr, 0)
        languageText.text = a.getString(R.styleable.LanguageSelectView_langText)
        setArrowVisible(a.getBoolean(R.styleable.LanguageSelectView_showArrow, true))
        a.recycle()
        setOnClickListener {
            // The state flips before the listener runs, so the listener gets the new value: a tap
            // on a collapsed view reports true.
            setExpanded(!expanded)
            onLangClick?.invoke(expanded)
        }
        updateDescription()
    }

    fun setOnLangClickListener(listener: (expanded: Boolean) -> Unit) {
        onLangClick = listener
    }

    fun setLanguageText(text: CharSequence) {
        languageText.text = text
    }

    fun setArrowVisible(visible: Boolean) {
        arrow.visibility = if (visible) VISIBLE else GONE
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        // A 180-degree turn makes the down arrow point up while expanded.
        arrow.rotation = if (expanded) 180f else 0f
        updateDescription()
    }

    private fun updateDescription() {
        contentDescription = context.getString(
            if (expanded) R.string.str_a11y_language_selector_expanded else R.string.str_a11y_language_selector_collapsed
        )
    }
}
