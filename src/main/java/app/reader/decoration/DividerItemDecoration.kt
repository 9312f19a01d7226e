/*
 * Reserves a dividerWidth gap after every item but the last, then paints solid-color lines into it
 * for a LinearLayoutManager list. getItemOffsets puts the gap on the right for horizontal lists
 * and at the bottom for vertical ones. onDraw fills vertical lines for horizontal lists, or
 * horizontal lines plus, when itemType is nonzero, vertical lines for vertical lists. Width, inset
 * and last-item skipping are read on each layout and draw pass, so changes show on the next pass.
 */
package app.reader.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 经典带有分隔线的ItemDecoration
 * 如果是横向方向，则为纵向分隔线.
 * 如果是纵向方向，则如果type为选项，则会同时显示横向分隔线以及纵向分隔线. 如果为菜单，则只显示横向分隔线.
 */
/**
 * @param itemType 默认为菜单选项，即纵向绘制分割线. 如果为radio选择类，则纵向和横向皆需要绘制分割线.
 * @param orientation 方向
 * @param color 分隔线颜色
 */
class DividerItemDecoration(
    color: Int,
    private val orientation: Int, private val itemType: Int) : RecyclerView.ItemDecoration() {
    /**
     * It is assigned in init, so the !! uses in the draw methods find it set.
     */
    private val divider: Drawable?
    private var dividerWidth = 1
    /**
     * Trimmed from both ends of each line: left and right for horizontal lines, top and bottom for
     * vertical lines.
     */
    private var inset = 0
    /**
     * This only affects drawing, because getItemOffsets already gives the last item no gap.
     */
    private var skipLast = false

    private fun drawHorizontalDividers(c: Canvas, parent: RecyclerView){
        val parentChildCount = parent.childCount
        for (i in 0 until  parentChildCount){
            // This skips the child view holding the last adapter item, chosen by adapter
            // position rather than by child order.
            if (skipLast && parent.getChildAdapterPosition(parent.getChildAt(i)) == (parent.adapter?.itemCount ?: 0) - 1) continue
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val left = child.left - params.leftMargin
            // Adding dividerWidth stretches the line under the spot where a vertical divider is
            // drawn, so the two lines meet at the corner.
            val right = child.right + params.rightMargin + dividerWidth
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerWidth
            // Example: left 0, right 101 and inset 8 give bounds from 8 to 93.
            divider!!.setBounds(left + inset, top, right - inset, bottom)
            divider!!.draw(c)
        }
    }

    private fun drawVerticalDividers(c: Canvas, parent: RecyclerView){
        val parentChildCount = parent.childCount
        for (i in 0 until  parentChildCount){
            if (skipLast && parent.getChildAdapterPosition(parent.getChildAt(i)) == (parent.adapter?.itemCount ?: 0) - 1) continue
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.top - params.topMargin
            val bottom = child.bottom + params.bottomMargin
            // For vertical lists this line sits at the child's right edge with no gap reserved for
            // it.
            val left = child.right + params.rightMargin
            val right = left + dividerWidth
            divider!!.setBounds(left, top + inset, right, bottom - inset)
            divider!!.draw(c)
        }
    }

    /**
     * 隐藏最后一个item的分隔线
     */
    fun hideLastDivider(){
        skipLast = true
    }

    /**
     * 设置分隔线宽度
     * @param width 宽度
     */
    fun setDividerWidth(width: Int){
        dividerWidth = width
    }

    /**
     * 设置按该设定值缩进多少
     */
    fun setInset(margin: Int){
        inset = margin
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val lastItemPos = (parent.adapter?.itemCount ?: 0) - 1
        var prepare: Int = dividerWidth
        // The last item gets no gap, so no trailing space follows the list.
        if (parent.getChildAdapterPosition(view) == lastItemPos) {
            prepare = 0
        }
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Example: with dividerWidth 2 in a vertical list, every item except the last gets a
            // bottom offset of 2.
            outRect.set(0, 0, prepare, 0)
        } else {
            outRect.set(0, 0, 0, prepare)
        }
    }

    //绘画间隔线
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        // onDraw paints beneath the item views, so the lines show only in the gaps or through
        // transparent item areas.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawVerticalDividers(c, parent)
        } else {
            //先绘制水平方向
            drawHorizontalDividers(c, parent)
            //绘制选择类的竖线
            if (itemType != 0){
                drawVerticalDividers(c, parent)
            }
        }
    }

    init {
        this.divider = ColorDrawable(color)
    }
}
