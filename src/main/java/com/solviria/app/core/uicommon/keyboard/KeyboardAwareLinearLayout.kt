/*
 * Linear layout that lets a KeyboardTouchHelper see each touch event ahead of the usual dispatch;
 * what the helper returns is ignored, so the event always goes on to the children.
 */
package com.solviria.app.core.uicommon.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import keyboardtouch.KeyboardTouchHelper

/**
 * 一个自定义的LinearLayout，它能够处理触摸事件以实现软键盘的自动隐藏功能
 * 使用helper完整原理参考[KeyboardTouchHelper]
 *
 */
class KeyboardAwareLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var touchHelper = KeyboardTouchHelper(this, null)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchHelper.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 设置额外的排除视图，这些视图区域之外的将会触发软键盘隐藏
     */
    fun setExcludeViews(views: List<View>) {
        // Swaps in a fresh helper holding these views; the old one is dropped.
        touchHelper = KeyboardTouchHelper(this, views)
    }
}
