/*
 * Collection runs only while the owner is at least STARTED and restarts on each start. The view is
 * shown when the dot is visible and set to GONE, which removes it from layout, when it is not.
 */
package com.solviria.mid.commonbiz.reddot

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

/**
 * 一个帮助类，用于简化将红点UI组件与全局状态绑定的逻辑。
 */
object RedDotViewBinder {
    fun bind(owner: LifecycleOwner, redDotView: View, redDotId: String) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                RedDotManager.observeVisible(redDotId).collect { isVisible ->
                    redDotView.visibility = if (isVisible) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
