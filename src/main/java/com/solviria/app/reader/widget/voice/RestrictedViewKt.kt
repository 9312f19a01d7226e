package com.solviria.app.reader.widget.voice

import android.view.View

/**
 * 绑定可用状态与点击行为；受限时点击交由 modeListener 处理。
 */
fun View.bindRestrictedAction(
    enabled: Boolean,
    restricted: Boolean,
    modeListener: () -> Unit,
    action: () -> Unit
) {
    // A restricted view stays clickable so taps reach modeListener. A disabled view that is not
    // restricted is dimmed and ignores taps.
    this.isEnabled = restricted || enabled
    this.alpha = if (!enabled || restricted) 0.5f else 1f
    this.setOnClickListener(View.OnClickListener {
        if (restricted) {
            modeListener.invoke()
        } else if (enabled) {
            action.invoke()
        }
    })
}
