/*
 * Adds View helpers: click listeners that drop repeated taps within a time window, paired height
 * animations that shrink or grow a view while keeping one edge still, a pre-draw hook that keeps a
 * view's vertical centre on another view, and small setters for tags, pivot and scale, margins and
 * linear weight. The click helpers call setOnClickListener, so a later call replaces an earlier
 * listener on the same view.
 */
package com.solviria.app.core.extensions

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.min

/**
 * lastClickTime moves only when block runs, and it is read after block returns, so a slow block
 * lengthens the window. With 500 ms, taps at 1000, 1300 and 1600 run block at 1000 and 1600.
 */
fun View.throttleClick(intervalMillis: Int = 500, block: (View) -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0L
        override fun onClick(v: View) {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - lastClickTime > intervalMillis) {
                block(v)
                lastClickTime = System.currentTimeMillis()
            }
        }
    })
}

fun View.collapseHeight(
    duration: Long = 300,
    onEnd: (() -> Unit)? = null
) {
    val startHeight = measuredHeight
    val startY = translationY
    // A view not yet measured, or already at height 0, skips the animation but still calls onEnd.
    if (startHeight <= 0) {
        onEnd?.invoke()
        return
    }
    val animator = ValueAnimator.ofInt(startHeight, 0).apply {
        this.duration = duration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { animation ->
            val heightValue = (animation.animatedValue as Int)
            // Shifting down by the height already lost keeps the bottom edge still: from 200 px,
            // at 50 px the view sits 150 px below startY.
            translationY = startY + (startHeight - heightValue)
            val layoutParams = layoutParams
            layoutParams.height = heightValue
            setLayoutParams(layoutParams)
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }
    animator.start()
}

fun View.debounceClick(intervalMillis: Int = 500, block: (View) -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0L // 用于记录上一次点击时间

        override fun onClick(v: View) {
            val currentTimeMillis = System.currentTimeMillis() // 获取当前时间
            // Fires block unless this click comes within intervalMillis of the previous one (the
            // first tap always runs it, as lastClickTime starts at 0); the time is reset on every
            // click either way, so a burst of taps runs it once.
            if (currentTimeMillis - lastClickTime > intervalMillis) {
                // 如果距离上次点击时间小于设定的间隔，则执行设置的操作
                block(v)
            }
            // 更新最后点击时间
            lastClickTime = System.currentTimeMillis()
        }
    })
}

/**
 * Starts at height 0, pushed down by targetHeight, so the bottom edge stays at finalY +
 * targetHeight while the view grows upward to end at translationY finalY. With targetHeight 300
 * and finalY 0, at 100 px translationY is 200.
 */
fun View.expandHeight(targetHeight: Int, finalY: Float, duration: Long = 300, onEnd: (() -> Unit)? = null) {
    val params = layoutParams
    params.height = 0
    layoutParams = params
    translationY = finalY + targetHeight
    val animator = ValueAnimator.ofInt(0, targetHeight).apply {
        this.duration = duration
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { va ->
            val intValue = va.animatedValue as Int
            translationY = finalY + (targetHeight - intValue)
            val params = layoutParams
            params.height = intValue
            layoutParams = params
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }
    animator.start()
}

/**
 * The listener is not returned to the caller, so it re-aligns this view before each draw while it
 * stays registered.
 */
fun View.stickToTarget(targetView: View, bottomLimitView: View) {
    var lastTranslationY = 0f
    val location = IntArray(2)
    val bottomLimitLocation = IntArray(2)
    val parentLocation = IntArray(2)

    this.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val parent = this@stickToTarget.parent as? View ?: return true

            targetView.getLocationOnScreen(location)
            bottomLimitView.getLocationOnScreen(bottomLimitLocation)

            val targetCenterY = location[1] + targetView.height / 2f
            val bottomLimitCenterY = bottomLimitLocation[1] + bottomLimitView.height / 2f

            // min keeps the higher screen point, so the view follows the target's centre but stops
            // at bottomLimitView's centre.
            val finalTargetY = min(targetCenterY, bottomLimitCenterY)

            parent.getLocationOnScreen(parentLocation)

            // Converts the screen Y to the parent's coordinates and centres this view on it. With
            // a target centre of 420, the parent at 100 and a height of 60, the result is 420 -
            // 100 - 30 = 290.
            val desiredTranslationY = finalTargetY - parentLocation[1] - this@stickToTarget.height / 2f

            // Setting translationY invalidates the view and leads to another pre-draw, so small
            // changes are skipped to avoid rewriting when nothing moved.
            if (abs(desiredTranslationY - lastTranslationY) > 0.1f) {
                this@stickToTarget.translationY = desiredTranslationY
                lastTranslationY = desiredTranslationY
            }

            // Returning true lets the current frame draw.
            return true
        }
    })
}

fun <T> View.getTagValue(): T? {
    val tagValue = tag ?: return null

    // Because of type erasure, a wrong T fails with ClassCastException where the caller uses the
    // value, not here.
    @Suppress("UNCHECKED_CAST")
    return tagValue as T
}

// 设置点轴与缩放
fun View.setPivotAndScale(horizontal: PivotEdge, vertical: PivotEdge, scale: Float) {
    // Before layout the size is 0, so the call is posted again until both width and height are
    // nonzero.
    if (width == 0 || height == 0) {
        post { setPivotAndScale(horizontal, vertical, scale) }
        return
    }

    // Any other edge value leaves the current pivot as it is.
    pivotX = when (horizontal) {
        PivotEdge.LEFT -> 0f
        PivotEdge.CENTER -> width / 2f
        PivotEdge.RIGHT -> width.toFloat()
        else -> pivotX
    }

    pivotY = when (vertical) {
        PivotEdge.TOP -> 0f
        PivotEdge.CENTER -> height / 2f
        PivotEdge.BOTTOM -> height.toFloat()
        else -> pivotY
    }

    scaleX = scale
    scaleY = scale
}


fun <T> View.setTagValue(value: T) {
    tag = value
}

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // If the params lack margins, nothing changes; null arguments keep their existing margins.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    left?.let { params.leftMargin = it }
    top?.let { params.topMargin = it }
    right?.let { params.rightMargin = it }
    bottom?.let { params.bottomMargin = it }
    layoutParams = params
}

fun View.setLinearWeight(newWeight: Float) {
    (layoutParams as? LinearLayout.LayoutParams)?.let {
        it.weight = newWeight
        // The weight is changed in place, so a layout request is needed for it to take effect.
        requestLayout()
    }
}
