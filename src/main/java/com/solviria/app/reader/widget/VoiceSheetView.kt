/*
 * Draws a sticky language label over the top of a voice list. On each frame it finds the nearest
 * LANG_LABEL row at or above the first visible row, builds and binds a detached copy of that row,
 * and draws it at the list's top. When the next label row scrolls up into the header's space, the
 * header shifts up so that the next label pushes it out. No view or state is kept between frames.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.widget.voice.VoiceAdapter

internal class VoiceSheetView(private val adapter: VoiceAdapter) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // 不需要为粘性头部添加偏移，因为它会被绘制在现有列表项之上
        super.getItemOffsets(outRect, view, parent, state)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        // Requires a LinearLayoutManager; with any other layout manager this cast throws.
        val layoutManager = parent.layoutManager as LinearLayoutManager

        // 获取当前可见的第一个项的位置
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) return

        // 获取当前第一个可见项之前的语言标签位置
        val stickyHeaderPosition = findPreviousLanguageLabel(firstVisibleItemPosition)
        // Rows above the first label get no sticky header.
        if (stickyHeaderPosition == RecyclerView.NO_POSITION) return

        // 获取下一个语言标签位置
        val nextLanguageLabelPosition = findNextLanguageLabel(stickyHeaderPosition)

        // 获取并准备粘性头部视图
        val stickyHeader = getHeaderView(stickyHeaderPosition, parent) ?: return

        // 如果有下一个语言标签，计算它们之间的交互
        if (nextLanguageLabelPosition != RecyclerView.NO_POSITION) {
            val nextHeader = layoutManager.findViewByPosition(nextLanguageLabelPosition)
            if (nextHeader != null) {
                // 计算是否需要偏移绘制
                val headerHeight = stickyHeader.height
                // With a 48 px header and the next label's top at 30, the header is drawn 18 px
                // higher, so its bottom meets the next label's top.
                if (nextHeader.top < headerHeight) {
                    // 如果下一个标签接近，偏移绘制当前标签
                    c.save()
                    c.translate(0f, (nextHeader.top - headerHeight).toFloat())
                    stickyHeader.draw(c)
                    c.restore()
                    // Returning here skips the normal draw, so the header is not drawn twice.
                    return
                }
            }
        }
        drawHeaderView(c, stickyHeader)
    }

    private fun drawHeaderView(c: Canvas, header: View) {
        c.save()
        c.translate(0f, 0f)
        header.draw(c)
        c.restore()
    }

    /**
     * Scans backwards one row at a time, so the cost grows with the distance to the previous
     * label.
     */
    private fun findPreviousLanguageLabel(startPosition: Int): Int {
        for (i in startPosition downTo 0) {
            if (adapter.getItemViewType(i) == VoiceItemType.LANG_LABEL.value) {
                return i
            }
        }
        return RecyclerView.NO_POSITION
    }

    private fun findNextLanguageLabel(startPosition: Int): Int {
        // Starts after the current header and scans to the end of the list, returning NO_POSITION
        // when that header is the last label.
        for (i in (startPosition + 1) until adapter.itemCount) {
            if (adapter.getItemViewType(i) == VoiceItemType.LANG_LABEL.value) {
                return i
            }
        }
        return RecyclerView.NO_POSITION
    }

    private fun getHeaderView(position: Int, parent: RecyclerView): View? {
        if (position == RecyclerView.NO_POSITION) return null

        // 检查此位置是否是语言标签
        if (adapter.getItemViewType(position) != VoiceItemType.LANG_LABEL.value) return null

        // A new view is inflated from item_lang_sticky and bound through the adapter on every
        // call. It is never attached to the RecyclerView, so it has to be measured and laid out by
        // hand before drawing.
        val headerView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_lang_sticky, parent, false)
        val holder = VoiceAdapter.LangLabelViewHolder(headerView)

        // 绑定数据
        adapter.onBindViewHolder(holder, position)

        // 测量和布局
        measureAndLayoutHeader(parent, holder.itemView)

        return holder.itemView
    }

    private fun measureAndLayoutHeader(parent: RecyclerView, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // Width follows the parent's exact width minus its horizontal padding, per the view's
        // layout params, while height is left unspecified so a wrap_content header takes its
        // natural height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec,
            parent.paddingLeft + parent.paddingRight,
            view.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom,
            view.layoutParams.height
        )

        view.measure(childWidthSpec, childHeightSpec)
        // Laid out at the origin because the drawing code places the header by translating the
        // canvas.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
