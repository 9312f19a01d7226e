/*
 * Slides a constraint layout in from the bottom or out to the bottom using two view animations of
 * 400 ms each, and sets visibility right after starting each one. Expand and collapse are aliases
 * for show and hide.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.solviria.app.core.R

class ReaderBottomContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val slideInBottom: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.core_slide_in_from_bottom)
    }.apply {
        value.duration = 400
    }

    private val slideOutBottom: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.core_slide_out_to_bottom)
    }.apply {
        value.duration = 400
    }

    fun hideWithAnimation() {
        startAnimation(slideOutBottom)
        visibility = GONE
    }

    fun showWithAnimation() {
        startAnimation(slideInBottom)
        visibility = VISIBLE
    }

    /** The search bar's names (SearchUiModule.setExpanded): slide in on expand, out on collapse. */
    fun expand() = showWithAnimation()

    fun collapse() = hideWithAnimation()

}
