/*
 * Draws thin colored separators between rows of a font list whose adapter is a
 * FontSelectionAdapter, and adds space above group headers. Both getItemOffsets and onDraw ask
 * shouldDrawDivider, so a row reserves lineWidth of space exactly when a line will be painted into
 * that space. View type 0 marks an ordinary row and type 1 a header. With the vertical orientation
 * set here, onDraw paints a horizontal line under each qualifying child, inset by margin at both
 * ends.
 */
package app.reader.background

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.widget.adapter.FontSelectionAdapter

class FontListDividerDecoration(
    color: Int,
    private var lineWidth: Int,
    private val margin: Int,
    private val hideLast: Boolean,
    private val headerTopMargin: Int
) : RecyclerView.ItemDecoration() {

    /**
     * One ColorDrawable is reused for every line, and its bounds are reset before each draw.
     */
    private var divider: Drawable? = ColorDrawable(color)
    private var orientation: Int = RecyclerView.VERTICAL

    private fun drawHorizontalDivider(c: Canvas, parent: RecyclerView) {
        for (i in 0..<parent.childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildAdapterPosition(child)
            if (shouldDrawDivider(parent, adapterPosition)) {
                val params = child.layoutParams as RecyclerView.LayoutParams
                val left = child.left - params.leftMargin
                val right = child.right + params.rightMargin + this.lineWidth
                // The line sits in the bottom gap reserved by getItemOffsets, starting just below
                // the child and its bottom margin.
                val top = child.bottom + params.bottomMargin
                val bottom = top + this.lineWidth

                divider!!.setBounds(left + this.margin, top, right - this.margin, bottom)
                divider!!.draw(c)
            }
        }
    }

    private fun drawVerticalDivider(c: Canvas, parent: RecyclerView) {
        for (i in 0..<parent.childCount) {
            val child = parent.getChildAt(i)
            val adapterPosition = parent.getChildAdapterPosition(child)
            if (shouldDrawDivider(parent, adapterPosition)) {
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top = child.top - params.topMargin
                val bottom = child.bottom + params.bottomMargin
                // The line fills a gap of lineWidth to the right of the child and is shortened by
                // margin at the top and bottom.
                val left = child.right + params.rightMargin
                val right = left + this.lineWidth

                divider!!.setBounds(left, top + this.margin, right, bottom - this.margin)
                divider!!.draw(c)
            }
        }
    }

    // 视图类型 1 为分组标题
    private fun isHeaderPosition(parent: RecyclerView, position: Int): Boolean {
        // A negative position, such as NO_POSITION for a view being removed, never counts as a
        // header.
        if (position < 0) return false
        val adapter = parent.adapter
        return adapter is FontSelectionAdapter && adapter.getItemViewType(position) == 1
    }

    // 仅当当前项与下一项的视图类型都为 0 时才画分隔线
    private fun shouldDrawDivider(parent: RecyclerView, position: Int): Boolean {
        if (position < 0) return false
        val adapter = parent.adapter
        if (adapter !is FontSelectionAdapter) return false
        // The last item never gets a divider, and this check also keeps position + 1 inside the
        // adapter.
        if (position >= adapter.itemCount - 1) return false

        val itemViewType = adapter.getItemViewType(position)
        val nextItemViewType = adapter.getItemViewType(position + 1)
        // For example, with view types 1,0,0,1,0 only position 1 draws a line, because position 2
        // is followed by a header and position 4 is last.
        return itemViewType == 0 && nextItemViewType == 0
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        if (this.isHeaderPosition(parent, position)) {
            // A header below other rows gets headerTopMargin above it, while a header at the very
            // top stays flush.
            if (position > 0) {
                outRect.set(0, headerTopMargin, 0, 0)
            } else {
                outRect.set(0, 0, 0, 0)
            }
        } else if (!this.shouldDrawDivider(parent, position)) {
            outRect.set(0, 0, 0, 0)
        } else {
            // This reserves exactly the thickness onDraw paints, to the right for horizontal lists
            // and below for vertical ones.
            val i = this.lineWidth
            if (this.orientation == RecyclerView.HORIZONTAL) {
                outRect.set(0, 0, i, 0)
            } else {
                outRect.set(0, 0, 0, i)
            }
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        if (this.orientation == RecyclerView.HORIZONTAL) {
            this.drawVerticalDivider(c, parent)
        } else {
            this.drawHorizontalDivider(c, parent)
        }
    }
}
