/*
 * A generic RecyclerView adapter that keeps a mutable row list, picks a view type for each
 * position and inflates plain, data-binding or slide-delete rows from it, then binds them through
 * subclass hooks. Rows can also handle debounced clicks, selection toggling and ItemTouchHelper
 * drag and swipe. The items list is shared by the touch callback, the click listener and the
 * update methods, and all of them index it by adapter position. When showEmpty or showError is
 * set, the adapter shrinks to one placeholder row. Drag and swipe must be enabled before the
 * adapter is attached, because the touch helper is only built in onAttachedToRecyclerView.
 */
package ui.list

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.synerel.list.R
import model.SelectableItem
import model.SwipeableItem
import java.util.Collections

/**
 * 基础列表适配器
 */
abstract class BaseListAdapter<T>(private val layoutId: Int = 0) :
    RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * This is set in onAttachedToRecyclerView and used for all inflation, so reading it before
     * attachment throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    private var recyclerView: RecyclerView? = null

    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * This holds only the decoration at index 0, captured on attach.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    // 是否显示空集合数据提示
    private var showEmpty: Boolean = false

    // 是否展示错误视图
    private var showError: Boolean = false

    // 空数据状态view
    private var emptyView: View? = null

    // 错误view
    private var errorView: View? = null

    // 点击事件
    private var clickEnabled: Boolean = false

    // 长按拖动事件
    private var dragEnabled: Boolean = false

    // 拖动过程中时不可移动的位
    private var immovablePositions: IntArray? = null

    // 滑动事件
    private var swipeEnabled: Boolean = false

    // 已经选择的子项
    private val selectedItems = arrayListOf<T>()

    // 点击事件监听
    private lateinit var itemClickListener: (clickItem: Int) -> Unit

    // 控件点击监听
    private lateinit var viewClickListener: (view: View, position: Int) -> Unit

    // 选择集合变更监听
    private lateinit var selectionListener: ((List<T>) -> Unit)


    /**
     * View-Holder 点击事件回调
     */
    private var holderClickListener: ((position: Int, holder: BaseViewHolder) -> Unit)? = null

    // 数据集合
    private var items = mutableListOf<T>()

    //头部view的位置
    private var headerPositions = arrayListOf<Int>()
    //尾部view的位置
    private var footerPositions = arrayListOf<Int>()

    //多种布局的策略实现
    private val layoutMap by lazy(LazyThreadSafetyMode.NONE) { SparseArray<Int>() }

    //当前点击的位置
    private var clickedPosition: Int = -1

    //上一个点击的位置
    private var previousClickedPosition: Int = -1

    /**
     * 刷新点击的项
     */
    private fun notifyClickedItems() {
        // Both the new and the old clicked rows are redrawn so a highlight can move. If the two
        // positions are equal, that row is notified twice.
        notifyItemChanged(clickedPosition)
        notifyItemChanged(previousClickedPosition)
    }

    /**
     * 拖动、滑动方向值
     */
    private var swipeDirections = ItemTouchHelper.LEFT
    /**
     * By default rows can be dragged in all four directions but swiped only to the left. Both
     * values are read on each getMovementFlags call, so changes apply to later gestures.
     */
    private var dragDirections = ItemTouchHelper.DOWN or ItemTouchHelper.UP or
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT

    /**
     * 设置拖动时不能移动的位置
     */
    fun setImmovablePositions(dragArray: IntArray) {
        // The values are matched against adapter positions. A listed row gets zero movement flags,
        // which blocks swiping as well as dragging.
        this.immovablePositions = dragArray
    }

    /**
     * 设置滑动方向
     */
    fun setSwipeDirections(direction: Int) {
        swipeDirections = direction
    }

    /**
     * 设置拖动方向
     */
    fun setDragDirections(direction: Int) {
        dragDirections = direction
    }

    /**
     * 初始化拖动、滑动辅助类
     */
    private fun setupItemTouchHelper() {
        // The callback reads items, dragEnabled and swipeEnabled live at gesture time, not when it
        // is created.
        val itemTouchCallback = object : ItemTouchHelper.Callback() {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                // ItemTouchHelper calls onMove each time the dragged row passes a neighbour, so
                // neighbours are swapped step by step. For example, dragging row 2 over row 3
                // swaps them. A position outside the list, such as NO_POSITION (-1), refuses the
                // move.
                if (items.isEmpty()) return false
                return if (fromPosition in 0 until items.size &&
                    toPosition in 0 until items.size
                ) {
                    Collections.swap(items, fromPosition, toPosition)
                    notifyItemMoved(fromPosition, toPosition)
                    true
                } else {
                    false
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition
                // The RecyclerView is told about the removal and the row is dropped from items, so
                // later positions shift down by one.
                notifyItemRemoved(position)
                items.removeAt(position)
            }

            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // A SwipeableItem whose isSwipeable is false gets no flags, so it can be neither
                // swiped nor dragged. Rows of other types fall through to the immovable check.
                if (items[viewHolder.adapterPosition] is SwipeableItem) {
                    if ((items[viewHolder.adapterPosition] as SwipeableItem).isSwipeable.not())
                        return 0
                }
                immovablePositions?.let {
                    if (it.contains(viewHolder.adapterPosition)) {
                        return 0
                    }
                }
                return makeMovementFlags(dragDirections, swipeDirections)
            }

            override fun isItemViewSwipeEnabled(): Boolean {
                return swipeEnabled
            }

            override fun isLongPressDragEnabled(): Boolean {
                return dragEnabled
            }
        }

        // The helper is attached to the RecyclerView captured in onAttachedToRecyclerView.
        ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView)
    }

    /**
     * 控制多种布局
     */
    private fun resolveItemViewType(position: Int): Int {
        // In empty or error mode the only position is 0, so the type is 0. Otherwise header and
        // footer types are the stored values of headerPositions and footerPositions, not layout
        // ids chosen here.
        return if (showEmpty || showError) {
            position
        } else {
            when {
                headerPositions.isNotEmpty() && position < headerPositions.size -> {
                    headerPositions[position]
                }
                // Footers occupy the last slots of items. With 10 items and 2 footers, position 8
                // gives footerViewType 1, which reads footerPositions[0], and position 9 reads
                // footerPositions[1]. With no footers this branch never matches a valid position.
                position > (items.size - footerPositions.size) - 1 -> {
                    val footerViewType = items.size - 1 - position
                    footerPositions[footerPositions.size - 1 - footerViewType]
                }
                // The subclass layout id becomes the view type, and onCreateViewHolder inflates it
                // directly unless layoutMap remaps it.
                hasMultipleLayouts() -> {
                    getLayoutResId(position)
                }
                else -> {
                    // In single-layout mode the constructor layoutId is the type, and
                    // getFirstViewType is used when layoutId is 0. onCreateViewHolder inflates
                    // this type as a layout resource.
                    var multiType: Int = layoutId

                    val firstType: Int = getFirstViewType()
                    if (multiType == 0 && firstType != 0) {
                        multiType = firstType
                    }
                    multiType
                }
            }
        }
    }

    /**
     * Item 视图创建完成
     */
    open fun onItemViewCreated(view: View) {

    }

    /**
     * 绑定数据
     */
    abstract fun bindItem(holder: BaseViewHolder, data: T, position: Int)

    /**
     * 绑定局部刷新
     */
    abstract fun bindPayload(
        payload: String, holder: BaseViewHolder,
        data: T, position: Int
    )

    /**
     * 多种布局子类可重写此方法提供布局集合
     */
    open fun getLayoutResId(position: Int): Int {
        // Subclasses that return true from hasMultipleLayouts override this to return a layout id,
        // which also serves as the view type.
        return 0
    }

    /**
     * 滑动删除布局
     */
    open fun getSlideItemLayoutId(): Int {
        // This layout is placed inside the ll_slide container of the slide-delete wrapper.
        return R.layout.layout_list_slide_item
    }

    /**
     * 判断item是否支持滑动删除
     */
    open fun isSlideDeletable(): Boolean {
        // This is only consulted when hasMultipleLayouts is false.
        return false
    }

    /**
     * 绑定头部View
     */
    open fun bindHeader(holder: BaseViewHolder, position: Int) {

    }

    /**
     * 绑定页脚View
     */
    open fun bindFooter(holder: BaseViewHolder, position: Int) {

    }

    /**
     * 绑定错误
     * 开放供子类处理
     */
    open fun onBindError(e: Exception) {
        //开放供子类处理
    }

    /**
     * 是否需要布局集合
     */
    open fun hasMultipleLayouts(): Boolean {
        return false
    }

    /**
     * 是否开启选择
     */
    open fun isSelectionEnabled(): Boolean {
        return false
    }

    /**
     * 是否在点击时刷新View
     */
    open fun isRefreshOnClick(): Boolean {
        return false
    }

    /**
     * 获取第一个角标类型
     */
    open fun getFirstViewType(): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view: View
        // Empty and error rows share one container layout. The actual placeholder view is added in
        // onBindViewHolder.
        if (showEmpty || showError) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.layout_list_empty_or_error, parent, false)
        } else {
            if (hasMultipleLayouts()) {
                // A type registered in layoutMap is inflated with its mapped layout; any other
                // type is treated as a layout id itself. A data-binding layout is inflated through
                // data binding, so the holder's getBinding finds its binding.
                val layout = layoutMap.get(viewType) ?: viewType
                view = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(context), layout, parent, false)?.root
                    ?: LayoutInflater.from(context).inflate(layout, parent, false)
            } else {
                if (isSlideDeletable()) {
                    // The wrapper holds the row's own layout in ll_content and the slide actions
                    // in ll_slide.
                    val rootView = LayoutInflater.from(context)
                        .inflate(R.layout.layout_list_slide_delete, parent, false)


                    val itemRootLayout = rootView.findViewById<LinearLayout>(R.id.ll_content)
                    val contentView: View =
                        LayoutInflater.from(context).inflate(viewType, parent, false)
                    itemRootLayout.addView(contentView)

                    // The content layout's declared height, an exact size or a
                    // MATCH_PARENT/WRAP_CONTENT constant, is copied to the slide panel so both
                    // parts match.
                    val normalContentHeight =
                        contentView.layoutParams.height

                    val layoutSlide = rootView.findViewById<LinearLayout>(R.id.ll_slide)
                    val slideView: View = LayoutInflater.from(context)
                        .inflate(getSlideItemLayoutId(), parent, false)

                    layoutSlide.addView(slideView)
                    layoutSlide.layoutParams.height = normalContentHeight


                    // This returns early, so onItemViewCreated is not called for slide-delete
                    // rows. It is also skipped on the multi-layout and placeholder paths.
                    return BaseViewHolder(rootView)

                }

                view = LayoutInflater.from(context).inflate(viewType, parent, false)
                onItemViewCreated(view)
            }
        }
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        try {
            when {
                showEmpty || showError -> {
                    // Existing children are removed first, so the frame shows only the current
                    // placeholder after rebinding.
                    val flEmpty = holder.findView<FrameLayout>(R.id.layout_empty)
                    flEmpty.removeAllViews()
                    flEmpty.addView(if (showEmpty) emptyView else errorView)
                }
                // These checks mirror resolveItemViewType, so header and footer rows never index
                // items for their data.
                headerPositions.isNotEmpty() && position < headerPositions.size -> {
                    bindHeader(holder, position)
                }
                footerPositions.isNotEmpty() && position > items.size - footerPositions.size - 1 -> {
                    bindFooter(holder, position)
                }
                else -> {
                    bindItem(holder, items[position], position)
                    if (clickEnabled) {
                        // The listener is replaced on each bind, and a click reads the holder's
                        // current adapter position.
                        holder.itemView.setOnClickListener(object : View.OnClickListener {

                            // Each bind installs a new listener with a fresh timestamp, so the 500
                            // ms debounce applies per listener instance.
                            private var lastClickTime: Long = 0L

                            override fun onClick(v: View?) {
                                // The adapter position is read at click time because drag or
                                // insertion may have moved the row since it was bound.
                                val position = holder.adapterPosition
                                if (position == RecyclerView.NO_POSITION) return
                                // A second click within 500 ms of the last handled click is
                                // ignored.
                                if (System.currentTimeMillis() - lastClickTime > 500) {
                                    //当点击其他项时,先记录上一项的位置
                                    if (previousClickedPosition != clickedPosition) {
                                        // The previous position only changes when the two differ.
                                        // Starting from -1/-1, a click on 2 leaves previous at -1
                                        // and sets clicked to 2, and a later click on 4 gives
                                        // previous 2 and clicked 4.
                                        previousClickedPosition = clickedPosition
                                    }
                                    //再重新赋值当前点击项position
                                    setClickedPosition(position)
                                    if (isRefreshOnClick()) {
                                        notifyClickedItems()
                                    }
                                    if (isSelectionEnabled()) {
                                        // Only SelectableItem rows toggle. selectedItems keeps
                                        // toggle order, and the listener receives that same live
                                        // list object.
                                        val item = items[position]
                                        if (item is SelectableItem) {
                                            item.isSelected = !item.isSelected
                                            if (item.isSelected) {
                                                selectedItems.add(item)
                                            } else {
                                                selectedItems.remove(item)
                                            }
                                            // Each lateinit listener is checked first, so an unset
                                            // listener is skipped instead of throwing.
                                            if (this@BaseListAdapter::selectionListener.isInitialized)
                                                selectionListener.invoke(selectedItems)
                                            notifyItemChanged(position)
                                        }
                                    }
                                    if (this@BaseListAdapter::itemClickListener.isInitialized)
                                        itemClickListener.invoke(position)
                                    if (this@BaseListAdapter::viewClickListener.isInitialized)
                                        viewClickListener.invoke(holder.itemView, position)
                                    holderClickListener?.invoke(position, holder)
                                    // The debounce timestamp is recorded only after every callback
                                    // has run.
                                    lastClickTime = System.currentTimeMillis()
                                }

                            }
                        })
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while binding goes to the subclass hook and is printed, instead
            // of reaching RecyclerView.
            onBindError(e)
            e.printStackTrace()
        }
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder, position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payloads, the super call falls back to the two-argument full bind. Otherwise
        // only the first payload is used, and any later merged payloads are ignored.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val data = payloads[0]
            if (data is String) {
                bindPayload(data, holder, items[position], position)
            } else {
                Log.e("BaseAdapter", "not support non-string payload")
            }
        }
    }

    override fun getItemCount(): Int {
        // In empty or error mode the count is always one, whatever items holds.
        return if (showEmpty || showError) {
            1
        } else {
            this.items.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The base result is discarded, and only the resolved type is returned.
        super.getItemViewType(position)
        return resolveItemViewType(position)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
        this.recyclerView = recyclerView
        val itemDecorationCount: Int = recyclerView.itemDecorationCount
        if (itemDecorationCount > 0) itemDecoration = recyclerView.getItemDecorationAt(0)
        // The touch helper is only created here, so enableDrag or enableSwipe must be called
        // before the adapter is set on the RecyclerView.
        if (dragEnabled || swipeEnabled) setupItemTouchHelper()
        layoutManager = recyclerView.layoutManager
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Only the RecyclerView reference is cleared. The context, layout manager and decoration
        // stay held.
        this.recyclerView = null
    }

    /**
     * 开启拖动
     */
    fun enableDrag() {
        this.dragEnabled = true
    }

    /**
     * 开启滑动
     */
    fun enableSwipe() {
        this.swipeEnabled = true
    }

    /**
     * 设置点击刷新指针
     */
    fun setClickedPosition(position: Int) {
        clickedPosition = position
    }

    /**
     * 设置点击刷新上一个指针
     */
    fun setPreviousClickedPosition(position: Int) {
        previousClickedPosition = position
    }

    /**
     * 更新单个Item
     *
     * @param updateData 要更新的数据
     * @param comparator 数据比较器
     */
    fun updateItem(updateData: T, comparator: (T) -> Boolean, payload: String?) {
        // Only the first matching row is replaced. A null payload reaches onBindViewHolder as an
        // empty list, which causes a full rebind.
        val index = items.indexOfFirst(comparator)
        if (index != -1) {
            items[index] = updateData
            notifyItemChanged(index, payload)
        }
    }

    /**
     * 更新多个Item
     *
     * @param updateDataList 要更新的数据集合
     * @param comparator 数据比较器
     */
    fun updateItems(updateDataList: List<T>, comparator: (T, T) -> Boolean) {
        for (updateData in updateDataList) {
            // Each update replaces only the first row that matches it and triggers a full rebind.
            // Updates without a match are skipped.
            val index = items.indexOfFirst { comparator(updateData, it) }
            if (index != -1) {
                items[index] = updateData
                notifyItemChanged(index)
            }
        }
    }

    /**
     * 添加集合
     */
    fun addItems(data: MutableList<T>) {
        // With 10 items and 2 footers, new data is inserted at index 8, ahead of the footers, and
        // the range reported to RecyclerView also starts at 8.
        val size = items.size
        if (footerPositions.isEmpty()) {
            items.addAll(data)
        } else {
            items.addAll(size - footerPositions.size, data)
        }
        // The inserted range starts where the data was placed, before any footers.
        notifyItemRangeInserted(
            if (footerPositions.isEmpty()) size else size - footerPositions.size,
            data.size
        )
    }

    /**
     * 设置子项
     */
    fun setItems(datum: MutableList<T>) {
        // The caller's list object itself becomes the backing list, so later outside changes to it
        // are shown only after a notify call.
        items = datum
        notifyDataSetChanged()
    }

    /**
     * This returns the live backing list, not a copy.
     */
    fun getItems() = items

    /**
     * 获取点击指针
     */
    fun getClickedPosition(): Int {
        return clickedPosition
    }

    /**
     * 获取点击上一个指针
     */
    fun getPreviousClickedPosition(): Int {
        return previousClickedPosition
    }

    /**
     * 获取多种布局集合
     */
    fun getViewTypeLayouts(): SparseArray<Int> {
        // The live lazily created map is returned, so entries added by callers change which layout
        // onCreateViewHolder inflates for a type.
        return layoutMap
    }

    /**
     * 获取子项
     */
    fun getItemList(): List<T> {
        // The backing list is returned as a read-only view of the same object.
        return items
    }

}
