package com.solviria.app.reader.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps between list items: [horizontalSpacing] after every item but the last in the reading
 * direction (so a right-to-left layout gets it on the left), [verticalSpacing] below every item
 * but the last. No gap is added before the first item or after the last one.
 */
class SpacingItemDecoration(
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int = 0,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) return
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = horizontalSpacing
        } else {
            outRect.right = horizontalSpacing
        }
        outRect.bottom = verticalSpacing
    }
}
