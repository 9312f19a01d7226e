package com.solviria.app.reader.widget.voice

import android.view.View

/**
 * 绑定可用状态与点击行为；受限时点击交由 onRestricted 处理。
 */
fun View.bindEnabledState(
    enabled: Boolean,
    resourceRestricted: Boolean,
    onRestricted: () -> Unit,
    onAction: () -> Unit
) {
    // A restricted view stays clickable so taps reach onRestricted. A disabled view that is not
    // restricted is dimmed and ignores taps.
    this.isEnabled = resourceRestricted || enabled
    this.alpha = if (!enabled || resourceRestricted) 0.5f else 1f
    this.setOnClickListener(View.OnClickListener {
        if (resourceRestricted) {
            onRestricted.invoke()
        } else if (enabled) {
            onAction.invoke()
        }
    })
}
