package com.solviria.app.page.book.cover

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

// Adds spacing after every item except the last one, on the side that follows the layout direction.
class SpacingItemDecoration(
    private val spacing: Int,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Views without an adapter position, and the last item, get no offset, so there is no
        // trailing gap.
        if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) {
            return
        }
        // In right-to-left layouts the next item sits to the left, so the gap goes on that side.
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = spacing
        } else {
            outRect.right = spacing
        }
    }
}
