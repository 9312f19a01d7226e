/*
 * Scrolls a linear list so an item sits mid-screen, deferred with post until the list has laid out
 * children.
 */
package com.solviria.app.core.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.scrollToPositionCentered(index: Int) {
    post {
        doScrollToPositionCentered(this, index)
    }
}

private fun doScrollToPositionCentered(view: RecyclerView, i: Int) {
    val manager = view.layoutManager as? LinearLayoutManager
        ?: return
    val firstChild = view.getChildAt(0)
        ?: return
    val childHeight = firstChild.height
    // Uses the first child's height for every item: view 1000 and child 200 give offset 400.
    val contentCenterY = (view.height - childHeight) / 2
    manager.scrollToPositionWithOffset(i, contentCenterY)
}
