/*
 * Shows a book introduction either in full or cut to a line limit with a bold orange more suffix.
 * setIntroduction stores the text, expansion flag and limit, then requests layout. onMeasure
 * rebuilds the displayed text on every pass, binary-searching StaticLayouts measured like the view
 * itself for the longest prefix that fits.
 */
package com.solviria.app.page.book.detail.web.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.solviria.app.resource.R
import java.text.BreakIterator

class WebBookIntroductionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var text: String = ""
    private var isExpanded: Boolean = false
    private var lineLimit: Int = 2

    fun setIntroduction(
        value: CharSequence?,
        isExpanded: Boolean,
        lines: Int,
    ) {
        val newText = value?.toString().orEmpty()
        // Limits below one are raised to one, so truncation always keeps at least a line.
        val newLineLimit = lines.coerceAtLeast(1)
        if (text == newText && this.isExpanded == isExpanded && this.lineLimit == newLineLimit) {
            return
        }
        text = newText
        this.isExpanded = isExpanded
        this.lineLimit = newLineLimit
        requestLayout()
    }

    /**
     * Copies the view's alignment, padding, spacing, break, hyphenation and direction settings so
     * measured line counts match what the view will draw.
     */
    private fun buildLayout(
        value: CharSequence,
        width: Int,
    ): StaticLayout {
        return with(StaticLayout.Builder.obtain(value, 0, value.length, paint, width)) {
            setAlignment(Layout.Alignment.ALIGN_NORMAL)
            setIncludePad(includeFontPadding)
            setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            setBreakStrategy(breakStrategy)
            setHyphenationFrequency(hyphenationFrequency)
            setTextDirection(
                if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                    TextDirectionHeuristics.FIRSTSTRONG_RTL
                } else {
                    TextDirectionHeuristics.FIRSTSTRONG_LTR
                },
            )
            build()
        }
    }

    private fun buildTruncatedText(
        moreText: String,
        cutIndex: Int,
    ): SpannableStringBuilder {
        // Trimming drops trailing whitespace before the suffix, so the suffix starts at
        // displayedText.length and the spans cover exactly the suffix.
        val displayedText = text.substring(0, cutIndex).trim()
        return SpannableStringBuilder(displayedText)
            .append(moreText)
            .apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.orange)),
                    displayedText.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    displayedText.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Resets to the full text before measuring, since a previous pass may have left truncated
        // text displayed.
        setText(text)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val availableWidth = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        // Expanded text, or a width with no room for content, keeps the full text.
        if (isExpanded || availableWidth <= 0) {
            return
        }

        val originalLayout = buildLayout(text, availableWidth)
        if (originalLayout.lineCount <= lineLimit) {
            return
        }

        val moreText = context.getString(R.string.str_more)
        // Binary search for the longest prefix that fits with the "more" suffix kept on one line.
        var low = 0
        var high = text.length
        while (low < high) {
            // Rounds mid up so that low = mid always advances; low 4 and high 5 give mid 5, not 4.
            val mid = (high - low + 1) / 2 + low
            val truncatedText = buildTruncatedText(moreText, mid)
            val layout = buildLayout(truncatedText, availableWidth)
            val moreStart = truncatedText.length - moreText.length
            // A prefix is accepted only if the result fits the limit and the suffix's first and
            // last characters share a line, so the suffix never wraps.
            val acceptable = layout.lineCount <= lineLimit &&
                layout.getLineForOffset(moreStart) == layout.getLineForOffset(truncatedText.length - 1)
            if (acceptable) {
                low = mid
            } else {
                high = mid - 1
            }
        }

        // If the search ended inside a grapheme cluster, such as a surrogate pair or combining
        // mark, the cut moves back to the preceding boundary so no character is split.
        val safeLow = BreakIterator.getCharacterInstance(resources.configuration.locales[0])
            .apply { setText(this@WebBookIntroductionView.text) }
            .takeIf { !it.isBoundary(low) }
            ?.let { it.preceding(low).coerceAtLeast(0) }
            ?: low

        // Measures again so the reported size matches the truncated text.
        setText(buildTruncatedText(moreText, safeLow))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Exposes a static Java method that forwards to setIntroduction.
     */
    companion object {
        @JvmStatic
        fun updateIntroduction(
            view: WebBookIntroductionView,
            text: CharSequence?,
            expanded: Boolean,
            lines: Int,
        ) {
            view.setIntroduction(
                value = text,
                isExpanded = expanded,
                lines = lines,
            )
        }
    }
}
