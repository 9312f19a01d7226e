/*
 * Measures whether text would exceed a line limit, and animates a text view's scroll to its
 * bottom; the running animator and the target offset are kept in view tags, so repeated calls
 * share one animation per view.
 */
package com.solviria.app.core.extensions

import android.animation.ValueAnimator
import android.text.Layout
import android.text.StaticLayout
import android.widget.TextView
import com.solviria.app.core.R

/**
 * 扩展了View滚动到底部的方法： autoScrollToBottom
 * 判断文本是否超过最大行数的方法： exceedsMaxLines
 */

private var TextView.scrollAnimator: ValueAnimator?
    get() = getTag(R.id.scroll_animator) as? ValueAnimator
    set(value) = setTag(R.id.scroll_animator, value)

private var TextView.scrollTargetY: Int
    get() = getTag(R.id.scroll_target_y) as? Int ?: 0
    set(value) = setTag(R.id.scroll_target_y, value)

/**
 * 支持 span 的文本超行测量：
 * 1) 测量可用宽度
 * 2) 用 StaticLayout 在相同字体/间距参数下测量“带 span 的 text”
 * 3) 返回是否超过最大行数
 */
fun TextView.exceedsMaxLines(text: CharSequence, maxLines: Int): Boolean {
    val paint = paint
    val availableWidth = width - paddingLeft - paddingRight
    if (availableWidth <= 0) {
        // View 尚未 layout 完成，交给调用方决定缓存/重试
        return false
    }

    // Built with the view's own paint, padding-free width and spacing so the line breaks match
    // what the view would draw.
    val layout = StaticLayout.Builder
        .obtain(text, 0, text.length, paint, availableWidth)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .build()

    return layout.lineCount > maxLines
}

fun TextView.autoScrollToBottom(speed: Float = 2f) {
    post { scrollToBottomNow(this, speed) }
}

private fun scrollToBottomNow(view: TextView, speed: Float) {
    val layout = view.layout ?: return

    // Bottom of the last line minus the visible height, never negative for short text.
    val targetY =
        (layout.getLineTop(view.lineCount) - view.height).coerceAtLeast(0)

    view.scrollTargetY = targetY
    if (view.scrollY >= targetY) return

    // A running animation is left alone; its update listener reads the target just stored and
    // stretches to it.
    if (view.scrollAnimator?.isRunning == true) return

    ValueAnimator.ofFloat(view.scrollY.toFloat(), targetY.toFloat()).apply {
        addUpdateListener { onScrollAnimatorUpdate(view, it) }
        // Speed is pixels per millisecond: 300 px at the default 2 takes 150 ms, at least 1 ms.
        duration =
            ((targetY - view.scrollY) / speed)
                .toLong()
                .coerceAtLeast(1L)
        start()
        view.scrollAnimator = this
    }
}

private fun onScrollAnimatorUpdate(
    view: TextView,
    valueAnimator: ValueAnimator
) {
    view.scrollTo(
        0,
        (valueAnimator.animatedValue as Float).toInt()
    )
    // 滚动过程中目标位置变化时，更新动画终点
    if (view.scrollY < view.scrollTargetY) {
        valueAnimator.setFloatValues(
            view.scrollY.toFloat(),
            view.scrollTargetY.toFloat()
        )
    }
}
