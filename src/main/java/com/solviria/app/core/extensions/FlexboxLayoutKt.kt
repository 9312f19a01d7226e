/*
 * Tells whether an item view starts or ends a wrapped flex line by comparing it with the
 * neighbouring item's view along the cross axis.
 */
package com.solviria.app.core.extensions

import android.view.View
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * 是否某一行的第一个元素
 */
fun FlexboxLayoutManager.isFirstInLine(
    view: View,
    pos: Int
): Boolean {
    if (pos == 0) return true
    // 找上一个可见的 view
    val prev: View = findViewByPosition(pos - 1)
        ?: return true
    // Rows wrap downward, so a different top means a new line; columns wrap sideways, so the left
    // edge is compared.
    return if (flexDirection == FlexDirection.ROW || flexDirection == FlexDirection.ROW_REVERSE) {
        prev.top != view.top
    } else {
        prev.left != view.left
    }
}

/**
 * 是否某一行的最后一个元素
 */
fun FlexboxLayoutManager.isLastInLine(
    view: View,
    pos: Int,
    total: Int
): Boolean {
    if (pos == total - 1) return true
    // 找下一个可见的 view
    val next: View = findViewByPosition(pos + 1)
        ?: return true // RV 还没布局出来也算 last
    return if (flexDirection == FlexDirection.ROW || flexDirection == FlexDirection.ROW_REVERSE) {
        next.top != view.top
    } else {
        next.left != view.left
    }
}
