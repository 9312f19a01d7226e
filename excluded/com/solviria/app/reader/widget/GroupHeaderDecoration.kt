package com.solviria.app.reader.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Separates groups in a list: a row whose view type differs from the row above it starts a new
 * group (for example a section header after voice rows) and gets [gapPx] of space above it.
 */
class GroupHeaderDecoration(
    private val adapter: RecyclerView.Adapter<*>,
    private val gapPx: Int = -1,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (startsGroup(position)) {
            outRect.top = if (gapPx >= 0) gapPx else (12 * view.resources.displayMetrics.density).toInt()
        }
    }

    /** True for every row but the first whose view type differs from the previous row's. */
    fun startsGroup(position: Int): Boolean =
        position in 1 until adapter.itemCount &&
            adapter.getItemViewType(position) != adapter.getItemViewType(position - 1)
}
