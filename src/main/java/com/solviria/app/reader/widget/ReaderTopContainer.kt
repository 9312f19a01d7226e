/*
 * Holds a slide-in-from-top and a slide-out-to-top animation loaded from core resources, each set
 * to 400 ms.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.solviria.app.core.R

class ReaderTopContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {
    // 动画在构造时即加载并设置时长
    private val slideInTop: Animation by lazy {
        // Reading `value` inside `apply` forces each lazy load while the property initialises, so
        // the animations load during construction.
        createSlideInAnimation(context)
    }.apply { value.duration = 400 }

    private val slideOutBottom: Animation by lazy {
        createSlideOutAnimation(context)
    }.apply { value.duration = 400 }

    companion object {
        private fun createSlideInAnimation(context: Context): Animation =
            AnimationUtils.loadAnimation(context, R.anim.core_slide_in_from_top)

        private fun createSlideOutAnimation(context: Context): Animation =
            AnimationUtils.loadAnimation(context, R.anim.core_slide_out_to_top)
    }
}
