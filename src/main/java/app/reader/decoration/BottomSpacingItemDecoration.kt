/*
 * Sets a bottom offset of bottomSpacing on the view holding the last adapter item and leaves every
 * other item's offsets as the base class set them.
 */
package app.reader.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BottomSpacingItemDecoration(
    private val bottomSpacing: Int,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemCount = parent.adapter?.itemCount ?: 0
        val lastItemPos = itemCount - 1
        // This compares adapter position, not child index, so the spacing follows the last item
        // whichever child holds it.
        if (parent.getChildAdapterPosition(view) == lastItemPos) {
            outRect.bottom = bottomSpacing
        }
    }
}
