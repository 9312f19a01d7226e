package com.solviria.app.page.textimport

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The multi-line editor of the text import page. Long pasted texts stay in one scrollable field;
 * the page itself sets the length filter and watches the text.
 */
class LongTextEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        isVerticalScrollBarEnabled = true
    }
}
