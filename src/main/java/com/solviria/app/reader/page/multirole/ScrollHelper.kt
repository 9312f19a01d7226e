/*
 * Scrolls the config content list so that an accessibility-focused view ends up above a reserved
 * strip at the bottom.
 */
package com.solviria.app.reader.page.multirole

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R

/**
 * 无障碍焦点落到 host 上时，滚动配置内容列表，使 host 底部之下留出约 120dp 的可见余量。
 */
fun scrollContentOnFocus(host: View) {
    // Posting defers the measurement until after the current focus event has been handled.
    host.post { revealHostInRoleList(host) }
}

private fun revealHostInRoleList(host: View) {
    val scroller = host.rootView.findViewById<RecyclerView>(R.id.rvConfigContent) ?: return
    // Does nothing if the list is missing from the view tree or cannot scroll down any further.
    if (!scroller.canScrollVertically(1)) return

    val target = Rect(0, 0, host.width, host.height)
    scroller.offsetDescendantRectToMyCoords(host, target)

    val density = host.resources.displayMetrics.density
    val bottomReserve = (120 * density).toInt()
    val visibleBottom = scroller.height - scroller.paddingBottom - bottomReserve
    // With density 2 the reserve is 240px. If height is 1000 and paddingBottom is 40,
    // visibleBottom is 720, so a host bottom at 800 scrolls the list by 80.
    val delta = target.bottom - visibleBottom
    if(delta > 0) scroller.scrollBy(0, delta)
}
