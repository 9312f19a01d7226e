package com.synerel.list.util

import android.graphics.Color
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.list.BaseListAdapter
import app.binding.LayoutBindingAdapter
import app.binding.MultiBindingAdapter
import com.solviria.app.ui.list.ListItem
import app.reader.decoration.BottomSpacingItemDecoration
import app.reader.decoration.DividerItemDecoration
import app.reader.decoration.GridSpacingItemDecoration

/**
 * These flags and ids live at file level, so every RecyclerView using these helpers shares them
 * until resetConfig runs. An id of -1 means no resource was given.
 */
private var hasHeader = false
private var headerResId = -1
private var footerResId = -1
private var spanSizes :  IntArray? = null
private var hasFooter = false
/**
 * Each layout-manager setter calls this, so header and footer settings from an earlier list are
 * dropped. spanSizes is not reset here.
 */
fun resetConfig() {
    hasFooter = false
    hasHeader = false
    footerResId = -1
    headerResId = -1
}



/**
 * 设置自定义的 LayoutManager。
 *
 * @param manager 要设置的 LayoutManager。
 * @return 当前的 RecyclerView 实例，以支持链式调用。
 */
fun RecyclerView.setLayoutManager(manager: RecyclerView.LayoutManager) = apply {
    resetConfig()
    layoutManager = manager
}

/**
 * 添加颜色分割线。
 *
 * @param color 分割线颜色，默认为浅灰色。
 * @param itemType 分割线类型，默认为 0。
 * @param orientation 分割线方向，默认为垂直方向。
 * @param hideLast 是否隐藏最后一根分割线，默认为不隐藏。
 * @param lineWidth 分割线宽度，默认为 1 像素。
 * @param margin 分割线左右两侧的内边距，默认为 0。
 * @return 当前的 RecyclerView 实例，以支持链式调用。
 */
fun RecyclerView.addColorDivider(color: Int= Color.parseColor("#cccccc"), itemType: Int = 0, orientation: Int = LinearLayoutManager.VERTICAL,
    hideLast: Boolean = false, lineWidth: Int = 1, margin: Int = 0) = apply {
    // Width, inset and hide-last are applied before the decoration is added, so its first draw
    // uses them.
    val dividerItemDecoration = DividerItemDecoration(color, orientation, itemType)
    dividerItemDecoration.setDividerWidth(lineWidth)
    dividerItemDecoration.setInset(margin)
    if (hideLast) dividerItemDecoration.hideLastDivider()
    addItemDecoration(dividerItemDecoration)
}


/**
 * 获取 RecyclerView 的适配器。
 *
 * @return RecyclerView 的适配器，如果适配器为空则返回 null。
 */
fun <T> RecyclerView.getBaseAdapter(): BaseListAdapter<T>? {
   // This is an unchecked generic cast. Any non-null adapter that is not a BaseListAdapter throws
   // ClassCastException instead of returning null.
   return if (adapter != null) this.adapter as BaseListAdapter<T> else null
}



/**
 * 设置 GridLayout 类型的 LayoutManager。
 *
 * @param spanCount 每行的列数，默认为 1。
 * @param orientation 滚动方向，默认为垂直方向。
 * @return 当前的 RecyclerView 实例，以支持链式调用。
 */
fun RecyclerView.setGridLayoutManager(spanCount: Int= 1, orientation: Int= LinearLayoutManager.VERTICAL) = apply {
    resetConfig()
    // Orientation is assigned after construction, because this constructor only takes context and
    // spanCount.
    layoutManager = GridLayoutManager(context, spanCount).apply {
        this.orientation = orientation
    }
}

/**
 * 添加网格项目装饰器。
 *
 * @param gridItemDivider 网格项目装饰器。
 * @return 当前的 RecyclerView 实例，以支持链式调用。
 */
fun RecyclerView.addGridItemDecoration(gridItemDivider: GridSpacingItemDecoration) = apply {
    addItemDecoration(gridItemDivider)
}

/**
 * 设置 LinearLayout 类型的 LayoutManager，并可配置滚动方向。
 *
 * @param orientation 滚动方向，默认为垂直方向。
 * @param verticalScrollEnabled 是否允许垂直滚动，为 null 时使用 LinearLayoutManager 的默认行为。
 * @param horizontalScrollEnabled 是否允许水平滚动，为 null 时使用 LinearLayoutManager 的默认行为。
 * @return 当前的 RecyclerView 实例，以支持链式调用。
 */
fun RecyclerView.setLinearLayoutManagerWithScrollControl(
    orientation: Int = LinearLayoutManager.VERTICAL,
    verticalScrollEnabled: Boolean? = null,
    horizontalScrollEnabled: Boolean? = null
) = apply {
    resetConfig()
    layoutManager = object : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean {
            // A non-null flag overrides the manager's answer for both orientations. Null keeps
            // LinearLayoutManager's orientation-based result.
            verticalScrollEnabled?.let { return it }
            return super.canScrollVertically()
        }

        override fun canScrollHorizontally(): Boolean {
            horizontalScrollEnabled?.let { return it }
            return super.canScrollHorizontally()
        }
    }.apply {

        this.orientation = orientation
    }
}


/**
 * 为 RecyclerView 设置头部和底部的适配器。
 *
 * @param setAdapterToRecyclerView 是否将适配器设置到 RecyclerView 中，默认为 true。
 * @param block 一个 lambda 函数，在适配器创建后被调用，可用于自定义适配器的配置。
 * @return 返回创建的 LayoutBindingAdapter 实例。
 */
fun <T> RecyclerView.setupHeaderFooterAdapter(
    setAdapterToRecyclerView: Boolean = true,
    block: LayoutBindingAdapter<T>.() -> Unit
): LayoutBindingAdapter<T> {
    val adapter = LayoutBindingAdapter<T>()
    // Header and footer settings come from the shared file-level state, so they reflect whatever
    // was configured since the last resetConfig.
    if (hasHeader) {
        adapter.enableDrag()
        // -1 skips the call and leaves the adapter's default.
        if (headerResId != -1)  adapter.setDragDirections(headerResId)
    }
    if (hasFooter) {
        adapter.enableSwipe()
        if (footerResId != -1) {
            adapter.setSwipeDirections(footerResId)
        }
    }
    if (spanSizes != null) adapter.setImmovablePositions(spanSizes!!)
    // The adapter is attached before block runs, so block configures an adapter the RecyclerView
    // already holds.
    if (setAdapterToRecyclerView) this.adapter = adapter
    block(adapter)
    return adapter
}


/**
 * 设置简单的 RecyclerView 适配器。
 *
 * @param setAdapterToRecyclerView 是否将适配器设置到 RecyclerView 中，默认为 true。
 * @param block 用于配置适配器的 lambda 函数。
 * @return 返回创建的 MultiBindingAdapter 实例。
 */
fun RecyclerView.setupSimpleAdapter(setAdapterToRecyclerView: Boolean = true, block: MultiBindingAdapter.() -> Unit
): MultiBindingAdapter {
    val adapter = MultiBindingAdapter()
    // Attached before block, as in setupHeaderFooterAdapter.
    if (setAdapterToRecyclerView) {
        this.adapter = adapter
    }
    adapter.block()
    return adapter
}

fun RecyclerView.addSpaceDecoration(space: Int ) = apply {
    addItemDecoration(BottomSpacingItemDecoration(space))
}

/** A grid of [spanCount] columns; returns the RecyclerView for chaining. */
fun RecyclerView.grid(spanCount: Int, orientation: Int = LinearLayoutManager.VERTICAL) =
    setGridLayoutManager(spanCount, orientation)

fun RecyclerView.addDecoration(decoration: RecyclerView.ItemDecoration) = apply {
    addItemDecoration(decoration)
}

/** A multi-type adapter set on this RecyclerView, configured by [block]. */
fun RecyclerView.setMore(stableIds: Boolean = false, block: MultiBindingAdapter.() -> Unit): MultiBindingAdapter {
    // Stable ids can only be chosen before the adapter is attached.
    val adapter = MultiBindingAdapter().apply { setHasStableIds(stableIds) }
    this.adapter = adapter
    adapter.block()
    return adapter
}

/** Rows of class [T] are drawn with [layoutRes] and bound to the variable [variableId]. */
inline fun <reified T : ListItem> MultiBindingAdapter.addItemType(layoutRes: Int, variableId: Int) =
    addItemType(T::class.java, layoutRes, variableId)
