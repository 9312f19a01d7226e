/*
 * Shows the user's books and book groups in one RecyclerView, either as the full library or, when
 * a group id argument is present, as a single group's page. The HomeViewModel's libraryItems list
 * drives the content, which is rendered through a ConcatAdapter holding either the books adapter
 * or an empty-view adapter. User actions from the title bar, popups and dialogs are forwarded to
 * the ViewModel. One-shot ViewModel events come back to open or close dialogs, the bottom edit
 * menu, the file picker or the share sheet. A touch listener adds drag-to-select in selection mode
 * and records whether a finger is on the list, so the edit menu can be held back until the finger
 * lifts. Scrolling on the main library shrinks the title bar's bottom padding, and the edit menu's
 * height is added to the list's bottom padding while the menu is open.
 */
package com.solviria.app.page.home.fragment

import analytics.AnalyticsManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.MultiBindingAdapter
import app.track.collection.CollectionAnalytics
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.IntentUtils
import com.solviria.app.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.home.dialog.SelectBookGroupDialog
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.search.shelve.SearchShelveBooksActivity
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.page.language.LanguageSelectActivity
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.widget.DeleteConfirmDialog
import com.solviria.app.reader.widget.GenerateShareDialog
import com.solviria.app.reader.widget.RemindConfirmDialog
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.resource.R as ResR
import com.solviria.app.widget.EditShelvesMenuDialog
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import com.synerel.list.util.setupSimpleAdapter
import app.binding3.DialogBookInfoEditBinding
import app.binding3.DragDialogBinding as DialogSortShelvesBooksBinding
import app.binding3.HomeBooksBaseBinding as FragmentMyLibraryBinding
import app.gesture.GestureDismissData
import app.home.adapter.DisplayModeMapper
import app.home.adapter.EmptyViewItem
import app.ui.state.BookCompareItem
import app.ui.state.ShelvesSortUiState
import com.solviria.app.ui.list.ListItem
import app.ui.state.ShowBookInfoEditDialogUiState
import app.ui.state.ShowDeletePreCheckDialogUiState
import app.log.ReaderLogger
import app.navigation.FragmentDestination
import shelf.ShelfAnalytics
import java.util.Locale

/**
 * Drives both the main library and a group page from the same class. Which one it shows depends
 * only on whether groupIdArg is null, and the ViewModel learns the group through selectedGroupId
 * before the first refresh.
 */
class MyLibraryFragment : BaseVMFragment<FragmentMyLibraryBinding, HomeViewModel>(R.layout.fragment_my_library) {

    // 语言选择页返回后，把选中的 Locale 交给 ViewModel
    private val languageSelectLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK return reaches here. The extra is read as a plain Serializable,
                // and the safe cast below hands null to saveSelectLang when the extra is missing
                // or is not a Locale.
                val selectedLocale = result.data?.getSerializableExtra("key_selected_result")
                viewModel.saveSelectLang(selectedLocale as? Locale)
            }
        }

    // 多选模式下横向拖动：连续选中/取消经过的书籍与分组
    private val multiSelectTouchListener = object : RecyclerView.OnItemTouchListener {
        // Pointer position at ACTION_DOWN. Later moves are measured against it to judge the drag
        // direction against touchSlop.
        private var downX = 0f
        private var downY = 0f
        // pressed means the down landed on a book or group row, and selecting means a horizontal
        // drag has been taken over. reset() clears both.
        private var pressed = false
        private var selecting = false
        // State every touched item is set to. It is fixed at ACTION_DOWN for the whole drag, so
        // one drag either checks or unchecks everything it passes, never a mix.
        private var selectTarget = false
        private var downItem: BookCompareItem? = null
        // Keys of items already handled in this drag, so an item crossed twice, for example when
        // the finger moves back, gets applySelection only once.
        private val visitedKeys = LinkedHashSet<String>()

        // Keys are prefixed by kind so a book and a group with equal ids do not collide: book id 7
        // gives "book:7" and group id 7 gives "group:7".
        private fun itemKey(item: BookCompareItem) = when (item) {
            is HomeAllBookUiState -> "book:${item.bookId}"
            is HomeAllBookGroupUiState -> "group:${item.groupInfo.groupId}"
            else -> ""
        }

        // Maps a touch point to the data item under it by indexing viewModel.libraryItems with the
        // adapter position. This relies on the books adapter being the only child of
        // concatAdapter, so that positions line up. Gaps between rows, children without a position
        // and rows of any other item type all give null.
        private fun itemAt(rv: RecyclerView, x: Float, y: Float): BookCompareItem? {
            val child = rv.findChildViewUnder(x, y) ?: return null
            val pos = rv.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION) return null
            val item = viewModel.libraryItems.value?.getOrNull(pos) ?: return null
            return if (item is HomeAllBookUiState || item is HomeAllBookGroupUiState) item else null
        }

        // Reads the item's current check state. It is used once per gesture to choose
        // selectTarget.
        private fun isSelected(item: BookCompareItem) = when (item) {
            is HomeAllBookUiState -> item.isChecked
            is HomeAllBookGroupUiState -> item.isChecked
            else -> false
        }

        // Clears the per-gesture state. selectTarget, downX and downY are left alone and are
        // overwritten on the next ACTION_DOWN.
        private fun reset() {
            pressed = false
            selecting = false
            downItem = null
            visitedKeys.clear()
        }

        // Applies selectTarget to the item under the point unless this drag already handled it.
        // Points over nothing are ignored.
        private fun selectAt(rv: RecyclerView, x: Float, y: Float) {
            val item = itemAt(rv, x, y) ?: return
            val key = itemKey(item)
            if (visitedKeys.add(key)) applySelection(item)
        }

        // Sets the state rather than toggling it, so the outcome depends only on selectTarget and
        // not on how often an item is reached.
        private fun applySelection(item: BookCompareItem) {
            when (item) {
                is HomeAllBookUiState -> viewModel.setBookChecked(item.bookId, selectTarget)
                is HomeAllBookGroupUiState -> viewModel.setGroupChecked(item.groupInfo.groupId, selectTarget)
            }
        }

        // Receives events only after onInterceptTouchEvent has returned true, that is while a
        // horizontal selection drag is running. Actions other than move, up and cancel are
        // ignored.
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> selectAt(rv, e.x, e.y)
                // Ends the gesture the same way as the intercept path. It clears the state, marks
                // the finger as lifted and shows an edit menu that was held back during the press.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    reset()
                    selectionModeActive = false
                    restoreEditMenuIfPending()
                }
            }
        }

        // Sees every event sent to the list and takes over the stream only for a horizontal drag
        // in selection mode. Returning false otherwise leaves taps and scrolling to the
        // RecyclerView and its children.
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // selectionModeActive turns true on any press, even one outside an item, so
                // showHideEditMenu defers the menu until the finger lifts.
                MotionEvent.ACTION_DOWN -> {
                    reset()
                    selectionModeActive = true
                    // A press on empty space or on a row that cannot be selected leaves pressed
                    // false, so the later moves of this gesture are never intercepted.
                    val item = itemAt(rv, e.x, e.y) ?: return false
                    downX = e.x
                    downY = e.y
                    // 拖动的目标状态与按下条目当前状态相反
                    selectTarget = !isSelected(item)
                    downItem = item
                    pressed = true
                    // The down is not consumed, so the row still gets its normal click handling.
                    return false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (viewModel.isSelectionMode.value && pressed) {
                        val dx = kotlin.math.abs(e.x - downX)
                        val dy = kotlin.math.abs(e.y - downY)
                        // Direction is decided once per gesture. With touchSlop 24, moving from
                        // (100,500) to (130,505) gives dx 30 and dy 5, which starts selecting.
                        // Moving to (105,530) gives dy 30, which leaves the gesture to scrolling.
                        // Vertical is checked first, so when both exceed the slop the list
                        // scrolls. Below the slop in both directions, nothing is decided and the
                        // next move is checked again.
                        if (!selecting) {
                            // 先纵向超出阈值视为滚动，不接管
                            if (dy > touchSlop) return false
                            if (dx > touchSlop) {
                                selecting = true
                                // Keeps ancestor views from intercepting the rest of this gesture.
                                rv.parent?.requestDisallowInterceptTouchEvent(true)
                                // The pressed item is applied first and marked visited, because by
                                // the time the slop is passed the finger may already have left it.
                                downItem?.let {
                                    visitedKeys.add(itemKey(it))
                                    applySelection(it)
                                }
                            }
                        }
                        // Returning true makes RecyclerView route the following events to
                        // onTouchEvent and cancels the touch for the child that had it.
                        if (selecting) {
                            selectAt(rv, e.x, e.y)
                            return true
                        }
                        return false
                    }
                    return false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // wasSelecting is read before reset() clears it, so an up that ends a
                    // selection drag is consumed and does not act as a click.
                    val wasSelecting = selecting
                    reset()
                    selectionModeActive = false
                    restoreEditMenuIfPending()
                    return wasSelecting
                }
            }
            return false
        }

        // Called when a child asks its ancestors to stop intercepting. The gesture then belongs to
        // that child, so the per-gesture state is dropped, and with pressed false the later moves
        // are not intercepted.
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            if (disallowIntercept) reset()
        }
    }

    private val filePickerHelper = FilePickerHelper()
    /**
     * Assigned in registerFilePicker. The loadingEventLiveData observer launches it, so
     * registration has to come before observeViewModel.
     */
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    /**
     * Null only when there is no arguments bundle, as with create(). For a bundle that lacks the
     * key, Bundle.getInt returns 0 rather than null.
     */
    private val groupIdArg: Int? by lazy {
        arguments?.getInt(ARG_GROUP_ID)
    }

    // 底部编辑菜单
    private val editShelvesMenuDialog: EditShelvesMenuDialog by lazy {
        // Created on first use and reused for every show. However it is dismissed, it restores the
        // list's bottom padding and clears the whole selection in the ViewModel.
        EditShelvesMenuDialog().apply {
            setOnDismiss {
                resetBooksPadding()
                this@MyLibraryFragment.viewModel.clearAllSelect()
            }
            // The menu reports its measured height, which becomes extra bottom padding on the
            // list.
            onHeightChanged = { menuHeight ->
                applyEditMenuHeight(menuHeight)
            }
        }
    }

    /**
     * Starts at -1, outside the 0..1 range of progress, so the first scroll always applies a
     * padding.
     */
    private var lastScrollProgress: Float = -1f

    /**
     * All three are lateinit and are set in initConcatAdapter; the observers use them only after
     * that call.
     */
    private lateinit var emptyViewAdapter: EmptyViewItem
    private lateinit var allBooksListAdapter: MultiBindingAdapter
    private lateinit var concatAdapter: ConcatAdapter

    /**
     * Each reference is kept while its dialog is shown and cleared by that dialog's dismiss
     * callback.
     */
    private var sensitiveCheckDialog: SensitiveCheckResultDialog? = null
    private var deleteConfirmDialog: DeleteConfirmDialog? = null

    // 累计滚动偏移
    private var scrollOffset = 0
    /**
     * Null until the first non-empty list arrives, so applyGridPadding always runs once. After
     * that it holds the last mode applied.
     */
    private var isGridMode: Boolean? = null

    /**
     * Latest more-menu popup, which its item handlers use to close it.
     */
    private var moreOptionsBalloon: Balloon? = null

    /**
     * Reference to the group picker, kept so a hide event can dismiss it. It is cleared on
     * dismiss.
     */
    private var selectBookGroupDialog: SelectBookGroupDialog? = null

    /**
     * Pixel sizes read once in readDimensions. The title-bar pair bounds the padding that
     * updateTitleBarOnScroll animates.
     */
    private var titleBarPaddingBottomExpand = 0
    private var titleBarPaddingBottomCollapsed = 0
    private var scrollViewPaddingTopExpand = 0
    private var scrollViewPaddingTopCollapsed = 0
    private var dp100Offset = 0

    private var dp9Offset = 0

    // 列表原始底部 padding
    private var allBooksPaddingBottom: Int = 0
    // 编辑菜单高度
    private var editMenuHeight: Int = 0
    /**
     * Set once menu padding has been applied, so resetBooksPadding knows it has work even if the
     * padding values happen to match.
     */
    private var needsPaddingReset = false

    /**
     * System touch slop in pixels. A drag must pass it before the touch listener decides between
     * scrolling and selecting.
     */
    private var touchSlop = 0

    // 手指按在列表上期间为 true
    private var selectionModeActive = false

    /**
     * Set when a show request arrives while the finger is down. restoreEditMenuIfPending acts on
     * it at ACTION_UP or ACTION_CANCEL, and a hide request clears it.
     */
    private var pendingShowEditMenu = false

    override fun getBindingVariableId(): Int = 32

    /**
     * Reads dimensions first so touchSlop is set before touches are handled. It then records the
     * list's layout bottom padding as the baseline that every later padding change returns to.
     */
    override fun initListeners() {
        readDimensions()
        allBooksPaddingBottom = viewBinding.allBooksRecyclerView.paddingBottom
        // 分组内页：标题居中、显示返回按钮，隐藏排序与搜索入口
        if (groupIdArg != null) {
            // The title is re-anchored to both parent edges with equal margins, which detaches it
            // from the neighbouring views. Back closes the whole host activity, and the app bar's
            // top margin is removed.
            viewBinding.appBar.apply {
                titleText.layoutParams = (titleText.layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    startToEnd = ConstraintLayout.LayoutParams.UNSET
                    endToStart = ConstraintLayout.LayoutParams.UNSET
                    marginStart = resources.getDimension(CoreR.dimen.dp_50).toInt()
                    marginEnd = resources.getDimension(CoreR.dimen.dp_50).toInt()
                }
                libraryLeftBack.throttleClick {
                    requireActivity().finish()
                }
                root.layoutParams = (root.layoutParams as LinearLayout.LayoutParams).apply {
                    topMargin = 0
                }

                llLibrarySort.visibility = View.GONE
                llLibrarySearch.visibility = View.GONE
            }
        }
    }

    /**
     * Creates the adapter shown in place of the book list whenever libraryItems is empty.
     */
    fun initEmptyAdapter() {
        ReaderLogger.debug(TAG, "initEmptyAdapter")
        emptyViewAdapter = EmptyViewItem(viewModel, viewBinding.allBooksRecyclerView)
    }

    /**
     * The order matters here. The group goes to the ViewModel before refreshBookData, the adapters
     * exist before the libraryItems observer can fire, and the file picker is registered before
     * the event that launches it is observed.
     */
    override fun initObservers() {
        viewModel.selectedGroupId = groupIdArg
        initConcatAdapter()

        registerFilePicker()

        observeViewModel()

        viewModel.refreshBookData()
    }

    /**
     * Sends a page-show event on every resume. The event goes to the shelf analytics service on
     * the main library and to the collection analytics service on a group page.
     */
    override fun onResume() {
        super.onResume()
        if (groupIdArg == null) {
            AnalyticsManager.getTypedService(ShelfAnalytics::class.java).trackLibraryShow()
        } else {
            AnalyticsManager.getTypedService(CollectionAnalytics::class.java).trackShowPage()
        }
    }

    /**
     * allBooksListAdapter has to exist before the ConcatAdapter is built, so
     * initAllBooksRecyclerView runs first. The empty adapter is created here but added only when
     * an empty list arrives.
     */
    private fun initConcatAdapter() {
        ReaderLogger.debug(TAG, "initConcatAdapter")
        initEmptyAdapter()
        bindTitleBarClicks()
        initAllBooksRecyclerView()

        // With isolated view types turned off, the ConcatAdapter reports each child's own view
        // type numbers, which the span lookup below compares directly.
        val config = ConcatAdapter.Config.Builder()
            .setIsolateViewTypes(false).build()

        concatAdapter = ConcatAdapter(config, allBooksListAdapter)

        viewBinding.allBooksRecyclerView.adapter = concatAdapter

        // The grid has three spans per row. The listed view types fill a whole row, and every
        // other item takes one span, so three such items share a row.
        val layoutManager = GridLayoutManager(requireContext(), 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = concatAdapter.getItemViewType(position)
                return when (type) {
                    // 这些类型占满整行，其余每项占 1 列
                    100, 200, 300, 400, 402, 500 -> layoutManager.spanCount
                    else -> 1
                }
            }
        }
        viewBinding.allBooksRecyclerView.layoutManager = layoutManager
    }

    private fun initAllBooksRecyclerView() {
        // With no item animator, check-state updates redraw in place without change animations.
        viewBinding.allBooksRecyclerView.itemAnimator = null
        // Attaches drag multi-select to the list.
        viewBinding.allBooksRecyclerView.addOnItemTouchListener(multiSelectTouchListener)

        // Registers two book view types and two group view types, one for each display mode. Each
        // registration has its own try, so a failure is printed and the others still run. Binding
        // variable ids are keyed by class name, so both book modes share one entry and both group
        // modes share another.
        allBooksListAdapter = viewBinding.allBooksRecyclerView
            .addColorDivider(
                color = ColorUtils.getColor(CoreR.color.core_color_transparent),
                orientation = LinearLayoutManager.VERTICAL,
                hideLast = false,
                margin = resources.getDimensionPixelSize(CoreR.dimen.dp_0)
            )
            .setupSimpleAdapter(false) {
                // 书籍与分组各自按列表/网格模式注册布局和绑定变量
                val bookListType = DisplayModeMapper.toBookViewType(HomeAllBookDisplayMode.LIST)
                try {
                    // newInstance needs a public no-argument constructor. The instance is made
                    // only to read its class name.
                    val item = HomeAllBookUiState::class.java.newInstance()
                    getViewTypeLayouts().put(bookListType, R.layout.item_home_all_books)
                    if (item != null) {
                        getClassLayoutIds().put(item.javaClass.name, 16)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val bookGridType = DisplayModeMapper.toBookViewType(HomeAllBookDisplayMode.GRID)
                try {
                    val item = HomeAllBookUiState::class.java.newInstance()
                    getViewTypeLayouts().put(bookGridType, R.layout.item_home_all_books_grid)
                    if (item != null) {
                        getClassLayoutIds().put(item.javaClass.name, 16)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val groupListType = DisplayModeMapper.toSpanViewType(HomeAllBookDisplayMode.LIST)
                val groupListName = HomeAllBookGroupUiState::class.java.name
                try {
                    getViewTypeLayouts().put(groupListType, R.layout.item_home_all_books_group_list)
                    getClassLayoutIds().put(groupListName, 28)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val groupGridType = DisplayModeMapper.toSpanViewType(HomeAllBookDisplayMode.GRID)
                val groupGridName = HomeAllBookGroupUiState::class.java.name
                try {
                    getViewTypeLayouts().put(groupGridType, R.layout.item_home_all_books_group_grid)
                    getClassLayoutIds().put(groupGridName, 28)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        // Only the main library has the collapsing title bar; group pages get no scroll listener.
        if (groupIdArg == null) {
            initScrollListener()
        }
    }

    /**
     * Passes each vertical scroll delta to updateTitleBarOnScroll, which keeps the running total.
     */
    private fun initScrollListener() {
        viewBinding.allBooksRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateTitleBarOnScroll(dy)
            }
        })
    }

    private fun bindTitleBarClicks() {
        // Sort and search are wired on both pages; on a group page initListeners hides them.
        viewBinding.appBar.llLibraryMore.setOnClickListener { showMoreMenuPopup() }
        viewBinding.appBar.llLibrarySort.setOnClickListener { showShelvesSortDialogPopup() }
        viewBinding.appBar.llLibrarySearch.setOnClickListener {
            // Navigation goes through the ViewModel. groupIdArg is passed as it is, which is null
            // on the main library.
            viewModel.postNavigateActivity(SearchShelveBooksActivity.createIntent(groupIdArg))
            AnalyticsUtil.trackClick("rdify_ainvest_ralravexHome_homepage_librarySearch")
        }
    }

    private fun readDimensions() {
        titleBarPaddingBottomExpand = resources.getDimensionPixelSize(R.dimen.library_title_bar_padding_bottom_expand)
        titleBarPaddingBottomCollapsed = resources.getDimensionPixelSize(R.dimen.library_title_bar_padding_bottom_collapsed)
        scrollViewPaddingTopExpand = resources.getDimensionPixelSize(R.dimen.library_scroll_view_padding_top_expand)
        scrollViewPaddingTopCollapsed = resources.getDimensionPixelSize(R.dimen.library_scroll_view_padding_top_collapsed)
        dp100Offset = resources.getDimensionPixelOffset(CoreR.dimen.dp_100)
        dp9Offset = resources.getDimensionPixelOffset(CoreR.dimen.dp_9)
        // The slop comes from the platform's ViewConfiguration, scaled for the screen density.
        touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
    }

    private fun registerFilePicker() {
        ReaderLogger.debug(TAG, "registerFilePicker")
        // A null selection is turned into an empty list before it reaches handleSelectFile.
        filePickerLauncher = filePickerHelper.registerForFilesInFragment(this) { files ->
            viewModel.handleSelectFile(files.orEmpty())
        }
    }

    /**
     * 设置 ViewModel 观察者
     */
    private fun observeViewModel() {
        // Every event observer below acts only when getContentIfNotHandled returns content, so a
        // null or already consumed event is skipped.
        viewModel.libraryItems.observe(this) { categories ->
            onAllBooksChanged(categories)
        }
        // 打开文件选择器
        viewModel.loadingEventLiveData.observe(this) { event ->
            if (event.getContentIfNotHandled() != null) {
                // The event's content is not used: any delivered event opens a multi-file picker.
                filePickerHelper.launchMultipleFilePicker(null, filePickerLauncher)
            }
        }
        // 显示/隐藏编辑菜单
        viewModel.editMenuEvent.observe(this) { event ->
            val show = event.getContentIfNotHandled()
            if (show != null) {
                // A true content shows the menu and false hides it.
                showHideEditMenu(show == true)
            }
        }
        viewModel.notifyItemEvents.observe(this) { event ->
            val change = event.getContentIfNotHandled()
            // Only updates for the list named "allBookList" apply. The matching row is found by
            // book id or group id and rebound with the given payload, without replacing the whole
            // list.
            if (change != null && change.listName == "allBookList") {
                val item = change.updateData
                if (item is HomeAllBookUiState) {
                    allBooksListAdapter.updateItem(
                        item,
                        { it is HomeAllBookUiState && it.bookId == item.bookId },
                        change.payload
                    )
                } else if (item is HomeAllBookGroupUiState) {
                    allBooksListAdapter.updateItem(
                        item,
                        { it is HomeAllBookGroupUiState && it.groupInfo.groupId == item.groupInfo.groupId },
                        change.payload
                    )
                }
            }
        }
        viewModel.remindDialogEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { showRemindConfirmDialog(it) }
        }
        // 分享链接交给系统分享面板
        viewModel.shareInfoEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { info -> startActivity(IntentUtils.getShareTextIntent(info.url.orEmpty())) }
        }
        // Passes the books that passed and failed the check, plus the action to run on share, to
        // the result dialog.
        viewModel.sensitiveCheckDialogEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { dataState ->
                showSensitiveCheckResultDialog(
                    dataState.successBooks,
                    dataState.failedBooks,
                    dataState.actionAfterClickShareBtn
                )
            }
        }
        viewModel.deletePreCheckDialogEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { dataState ->
                showDeletePreCheckDialog(dataState)
            }
        }
        viewModel.bookInfoEditDialogEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { dataState ->
                showBookInfoEditDialog(dataState)
            }
        }
        // 生成分享图片弹窗：显示、更新或关闭
        viewModel.generateShareDialogEvent.observe(this) { event ->
            val dataState = event.getContentIfNotHandled()
            if (dataState != null) {
                // A show event updates a dialog already found under the tag instead of adding a
                // second one. A hide event dismisses whatever is shown.
                val fragmentManager = childFragmentManager
                if (dataState.show) {
                    val dialog = fragmentManager.findFragmentByTag("generate_share_dialog") as? GenerateShareDialog
                    if (dialog == null) {
                        ReaderLogger.debug(TAG, "showGenerateShareDialogUiEvent dialog == null，value=$dataState")
                        GenerateShareDialog.show(fragmentManager, dataState)
                    } else {
                        ReaderLogger.debug(TAG, "showGenerateShareDialogUiEvent dialog update，value=$dataState")
                        dialog.updateState(dataState)
                    }
                } else {
                    ReaderLogger.debug(TAG, "showGenerateShareDialogUiEvent dialog dismiss，value=$dataState")
                    GenerateShareDialog.dismiss(fragmentManager)
                }
            }
        }
        // The event carries a pair: first chooses show or hide, and second is the group id
        // preselected in the picker.
        viewModel.selectGroupDialogEvent.observe(this) { event ->
            event.getContentIfNotHandled()?.let { state ->
                if (state.first) {
                    showSelectGroupDialog(state.second)
                } else {
                    dismissSelectGroupDialog()
                }
            }
        }
        viewModel.scrollToTopEvent.observe(this) { event ->
            val scrollTop = event.getContentIfNotHandled()
            // Only true scrolls to the top; false does nothing.
            if (scrollTop == true) {
                ReaderLogger.debug(TAG, "setupObserves dialog dismiss，scrollTop=$scrollTop")
                viewBinding.allBooksRecyclerView.smoothScrollToPosition(0)
            }
        }
    }

    /** 列表为空时换成空视图 adapter，否则显示书籍列表 */
    private fun onAllBooksChanged(list: List<BookCompareItem>?) {
        ReaderLogger.debug(TAG, "allBookListUiState observe!size=${list?.size}")
        // Decorations are invalidated before the null check, so offsets are recomputed on every
        // emission.
        viewBinding.allBooksRecyclerView.invalidateItemDecorations()
        if (list == null) return
        val models = list.toMutableList()
        // The adapter swap removes before it adds, so concatAdapter holds only one of the two
        // adapters. On a group page the empty view also gets the in-group notice text.
        if (list.isEmpty()) {
            concatAdapter.removeAdapter(allBooksListAdapter)
            if (groupIdArg != null) {
                emptyViewAdapter.setNotice(resources.getString(ResR.string.str_library_empty_in_group), false)
            }
            concatAdapter.addAdapter(emptyViewAdapter)
        } else {
            concatAdapter.removeAdapter(emptyViewAdapter)
            concatAdapter.addAdapter(allBooksListAdapter)
        }
        // Items are set even when the list is empty, so the books adapter holds no stale rows when
        // it is added back.
        allBooksListAdapter.setItems(models.toMutableList<ListItem?>())
        if (list.isNotEmpty()) {
            // The first item's view type sets the side padding for the whole list. View type 401
            // or 403 is passed as grid, and anything else as list.
            applyGridPadding(list[0].itemViewType == 401 || list[0].itemViewType == 403)
        }
    }

    /** Fragment 已添加、状态未保存且同 tag 的弹窗不存在时才可显示 */
    private fun canShowDialog(tag: String): Boolean {
        // Showing a DialogFragment after the state is saved throws IllegalStateException, so that
        // case is refused. The tag lookup blocks a second copy.
        if (!isAdded) return false
        if (childFragmentManager.isStateSaved) return false
        return childFragmentManager.findFragmentByTag(tag) == null
    }

    /** 标题栏三点菜单：选择、网格/列表、添加分组；分组内页改为重命名、删除 */
    fun showMoreMenuPopup() {
        ReaderLogger.debug(TAG, "showMoreMenuPopup:entry!")
        val context = viewBinding.root.context

        // A new popup is built on every call, and the stored reference lets each menu item close
        // it.
        val balloon = Balloon.Builder(context)
            .setLayout(R.layout.dialog_library_more_option)
            .setIsVisibleArrow(false)
            .setWidth(Int.MIN_VALUE)
            .setHeight(Int.MIN_VALUE)
            .setMarginRightResource(CoreR.dimen.dp_10)
            .setPaddingTop(0).setElevation(0)
            .setMarginTop(0)
            .setCornerRadiusResource(CoreR.dimen.dp_20)
            .setBackgroundColorResource(CoreR.color.core_color_transparent)
            .setBalloonAnimation(BalloonAnimation.NONE)
            .setDismissWhenTouchOutside(true)
            .setDismissWhenShowAgain(true)
            .setLifecycleOwner(viewBinding.root.context as? LifecycleOwner)
            .build()
        moreOptionsBalloon = balloon

        val anchor = viewBinding.appBar.ivLibraryMore

        balloon.showAsDropDown(anchor)

        val contentView = balloon.getContentView()

        // On a group page the rename and delete rows and their dividers are shown, and the
        // add-group row and its divider are hidden.
        if (groupIdArg != null) {
            contentView.findViewById<View>(R.id.belowMenuRename).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.menu_rename).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.belowMenuDelete).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.menu_delete).visibility = View.VISIBLE
            contentView.findViewById<View>(R.id.belowMenuListLine).visibility = View.GONE
            contentView.findViewById<View>(R.id.menu_add_dir).visibility = View.GONE
        }
        // Menu actions come from the current sortState. When it is null, the click only closes the
        // popup.
        contentView.findViewById<View>(R.id.menu_select).throttleClick {
            viewModel.sortState.value?.clickBookCheckAction?.invoke()
            moreOptionsBalloon?.dismiss()
        }
        contentView.findViewById<View>(R.id.menu_grid).throttleClick {
            viewModel.sortState.value?.clickDisplayModeSwitchAction?.invoke(HomeAllBookDisplayMode.GRID)
            moreOptionsBalloon?.dismiss()
        }
        contentView.findViewById<View>(R.id.menu_list).throttleClick {
            viewModel.sortState.value?.clickDisplayModeSwitchAction?.invoke(HomeAllBookDisplayMode.LIST)
            moreOptionsBalloon?.dismiss()
        }
        contentView.findViewById<View>(R.id.menu_add_dir).throttleClick {
            viewModel.addGroup()
            moreOptionsBalloon?.dismiss()
        }
        contentView.findViewById<View>(R.id.menu_rename).throttleClick {
            viewModel.renameGroup()
            moreOptionsBalloon?.dismiss()
        }
        contentView.findViewById<View>(R.id.menu_delete).throttleClick {
            viewModel.deleteGroup()
            moreOptionsBalloon?.dismiss()
        }

        // The check mark follows showGridMode, and a missing sortState marks list mode.
        val isGrid = viewModel.sortState.value?.showGridMode == true
        contentView.findViewById<View>(R.id.menu_grid).isSelected = isGrid
        contentView.findViewById<View>(R.id.menu_list).isSelected = !isGrid
        contentView.findViewById<View>(R.id.menu_grid_check).visibility = if (isGrid) View.VISIBLE else View.GONE
        contentView.findViewById<View>(R.id.menu_list_check).visibility = if (isGrid) View.GONE else View.VISIBLE
    }

    /** 显示书架排序底部弹窗 */
    private fun showShelvesSortDialogPopup() {
        // Shown through VipDialogHelper under a fixed tag, which dismissShelvesSortDialog uses to
        // close it.
        VipDialogHelper.showVipDialog(this, TAG_SHELVES_SORT_DIALOG) {
            setLayoutRes(R.layout.dialog_sort_shelves_books)
            setGestureDismissData(GestureDismissData(true, R.id.gestureRootView, listOf(R.id.rv_sort)))
            onBindView { binding: DialogSortShelvesBooksBinding ->
                val sortAdapter = binding.rvSort.setLinearLayoutManagerWithScrollControl()
                    .addColorDivider(
                        color = resources.getColor(CoreR.color.core_color_card_page_bg_6),
                        orientation = LinearLayoutManager.VERTICAL,
                        hideLast = false,
                        margin = resources.getDimensionPixelSize(CoreR.dimen.dp_10)
                    )
                    .setupHeaderFooterAdapter<ShelvesSortUiState> {
                        configure(R.layout.item_shelves_sort_type, 67)
                    }
                val sortRecyclerView = binding.rvSort
                // Reports the sort list as a single-column collection with one row per adapter
                // item, so accessibility services can announce its size.
                ViewCompat.setAccessibilityDelegate(sortRecyclerView, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.setCollectionInfo(
                            AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(
                                sortRecyclerView.adapter?.itemCount ?: 0, 1, false
                            )
                        )
                    }
                })
                // The callback passed to getSortItems closes the sheet, so choosing an option ends
                // the dialog.
                sortAdapter.setItems(this@MyLibraryFragment.viewModel.getSortItems {
                    dismissShelvesSortDialog()
                }.toMutableList())
                binding.flytCancel.throttleClick {
                    dismissShelvesSortDialog()
                }
            }
            doOnInit {
                // Pins the window to the bottom edge with a sheet animation and a white
                // background.
                dialog?.window?.let { window ->
                    window.setGravity(Gravity.BOTTOM)
                    window.setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
                    window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(ColorUtils.getColor(CoreR.color.core_color_white)))
                }
            }
        }
    }

    private fun dismissShelvesSortDialog() {
        VipDialogHelper.dismissVipDialog(this, TAG_SHELVES_SORT_DIALOG)
    }

    private fun dismissSelectGroupDialog() {
        (selectBookGroupDialog as? DialogFragment)?.dismiss()
        selectBookGroupDialog = null
    }

    /** 显示提醒转换确认弹窗 */
    private fun showRemindConfirmDialog(dialogUiState: RemindDialogUiState) {
        ReaderLogger.debug(TAG, "showRemindConfirmDialog: 显示提醒转换确认弹窗，tag=${dialogUiState.tag}")
        // This dialog has no duplicate check. It is shown under the tag from the ui state, and
        // confirm passes the checkbox state to onSureClick.
        RemindConfirmDialog.newInstance(
            dialogUiState.titleRes,
            dialogUiState.contentRes,
            dialogUiState.sureTxtRes,
            NightModeHelper.isDarkModeEnabled(requireContext())
        ).also { dialog ->
            dialog.setOnConfirmListener { checked ->
                dialogUiState.onSureClick?.invoke(checked)
            }
            dialog.setOnCancelListener {
                ReaderLogger.debug(TAG, "用户取消了")
                dialogUiState.onCancelClick?.invoke()
            }
            dialog.show(childFragmentManager, dialogUiState.tag)
        }
    }

    /** 显示书籍分组弹窗 */
    private fun showSelectGroupDialog(selectGroupId: Int?) {
        if (canShowDialog("SelectGroupDialog").not()) {
            ReaderLogger.warn(TAG, "showSelectGroupDialog: dialog already shown or state invalid")
            return
        }

        // The remove option is offered only on a group page.
        selectBookGroupDialog = SelectBookGroupDialog().also {
            it.showRemoveOption = groupIdArg != null
            it.initialGroupId = selectGroupId
        }
        // showNow adds the dialog at once, so canShowDialog sees it if another event arrives. The
        // dismiss callback then drops the reference.
        selectBookGroupDialog?.showNow(childFragmentManager, "SelectGroupDialog")
        selectBookGroupDialog?.setDismissCallback {
            selectBookGroupDialog = null
        }
    }

    /** 显示敏感检查结果对话框 */
    private fun showSensitiveCheckResultDialog(
        successBooks: List<ShareBook>,
        failedBooks: List<ShareBook>,
        actionAfterClickShareBtn: ((List<ShareBook>) -> Unit)?
    ) {
        ReaderLogger.debug(TAG, "showSensitiveCheckResultDialog")
        if (canShowDialog("sensitiveCheckDialog").not()) {
            ReaderLogger.warn(TAG, "showSensitiveCheckResultDialog: dialog already shown or state invalid")
            return
        }

        // The share listener ignores its own argument and always passes successBooks to the
        // action.
        sensitiveCheckDialog = SensitiveCheckResultDialog.newInstance(
            successBooks as ArrayList<ShareBook>,
            failedBooks as ArrayList<ShareBook>
        ).also { dialog ->
            dialog.setOnShareListener { _ ->
                actionAfterClickShareBtn?.invoke(successBooks)
            }
            dialog.setDismissCallback {
                sensitiveCheckDialog = null
            }
        }
        sensitiveCheckDialog?.showNow(childFragmentManager, "sensitiveCheckDialog")
    }

    /** 显示删除前置检查对话框 */
    private fun showDeletePreCheckDialog(dataState: ShowDeletePreCheckDialogUiState) {
        ReaderLogger.debug(TAG, "showDeletePreCheckDialog")
        if (!canShowDialog("deletePreCheckDialog")) {
            ReaderLogger.warn(TAG, "showDeletePreCheckDialog: dialog already shown or state invalid")
            return
        }

        // Confirm forwards the list and checkbox state chosen in the dialog. The warning texts are
        // set before showNow.
        deleteConfirmDialog = DeleteConfirmDialog.newInstance(
            dataState.shareBooks as ArrayList<ShareBook>,
            dataState.normalBooks as ArrayList<ShareBook>
        ).also { dialog ->
            dialog.setOnConfirmListener { deleteList, checked ->
                dataState.actionAfterClickDeleteBtn?.invoke(deleteList, checked)
            }
            dialog.setOnDismissListener {
                deleteConfirmDialog = null
            }
            dialog.setWarningString(dataState.warningString)
            dialog.setWarningClickTipString(dataState.warningClickTipString)
        }
        deleteConfirmDialog?.showNow(childFragmentManager, "deletePreCheckDialog")
    }

    /** 显示书籍信息编辑弹窗 */
    private fun showBookInfoEditDialog(state: ShowBookInfoEditDialogUiState) {
        ReaderLogger.debug(TAG, "showBookInfoEditDialog: bookId=${state.bookId}")
        VipDialogHelper.showVipDialog(this, TAG_BOOK_INFO_EDIT_DIALOG) {
            setLayoutRes(R.layout.dialog_book_info_edit)
            onBindView { binding: DialogBookInfoEditBinding ->
                binding.viewModel = this@MyLibraryFragment.viewModel
                binding.lifecycleOwner = viewLifecycleOwner
                // Touching outside does not close the dialog, so it is left only through Cancel or
                // Save.
                setCancelOnTouchOutside(false)
                binding.root.isFocusable = true
                binding.root.isFocusableInTouchMode = true
                // The input filter caps title and author at 40 characters each.
                binding.etTitle.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(40))
                binding.etAuthor.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(40))
                // Each text is set with the cursor placed at its end.
                binding.etTitle.setText(state.title)
                binding.etTitle.setSelection(binding.etTitle.text?.length ?: 0)
                binding.etAuthor.setText(state.author)
                binding.etAuthor.setSelection(binding.etAuthor.text?.length ?: 0)
                binding.tvBookLanguage.text = state.languageName
                ViewCompat.setAccessibilityDelegate(binding.bookLanguageCard, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.contentDescription = binding.tvBookLanguage.text
                    }
                })
                // Focus moves to the focusable root, so neither field is focused when the dialog
                // opens.
                binding.etTitle.clearFocus()
                binding.etAuthor.clearFocus()
                binding.root.requestFocus()
                // The text listeners are added after the initial setText calls, so filling in the
                // current values does not report edits to the ViewModel.
                binding.etTitle.doAfterTextChanged { text ->
                    this@MyLibraryFragment.viewModel.onEditTitleChanged(text?.toString())
                }
                binding.etAuthor.doAfterTextChanged { text ->
                    this@MyLibraryFragment.viewModel.onEditAuthorChanged(text?.toString())
                }
                // Opens language selection for the code held in bookInfoEditState. The choice
                // comes back through languageSelectLauncher into saveSelectLang.
                binding.bookLanguageCard.throttleClick {
                    val languageCode = this@MyLibraryFragment.viewModel.bookInfoEditState.value?.languageCode ?: ""
                    languageSelectLauncher.launch(
                        LanguageSelectActivity.createBookLanguageIntent(
                            requireContext(),
                            Locale.forLanguageTag(languageCode),
                            NightModeHelper.isDarkModeEnabled(requireContext())
                        )
                    )
                }
                // Cancel clears the ViewModel's edit state before closing. Save closes first and
                // then saves.
                binding.btnCancel.throttleClick {
                    this@MyLibraryFragment.viewModel.clearDialogState()
                    dismiss()
                }
                binding.btnSave.throttleClick {
                    dismiss()
                    this@MyLibraryFragment.viewModel.saveBookInfo()
                }
            }
            doOnInit {
                dialog?.window?.setWindowAnimations(CoreR.style.DialogIOSAnimation)
                // The window changes are posted to the decor view, so they run after its pending
                // work.
                dialog?.window?.let { window ->
                    window.decorView.post {
                        // 不随软键盘调整布局，并清掉内容区的 insets 处理
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                        // With adjust-nothing and no insets listeners, the keyboard neither
                        // resizes nor pads the dialog content. Zeroing the padding drops any
                        // insets applied earlier.
                        val content = window.decorView.findViewById<View>(android.R.id.content)
                        ViewCompat.setWindowInsetsAnimationCallback(content, null)
                        ViewCompat.setOnApplyWindowInsetsListener(content, null)
                        content.setPadding(0, 0, 0, 0)
                    }
                }
            }
        }
    }

    private fun restoreEditMenuIfPending() {
        // Called when the finger leaves the list. It shows a menu that was requested during the
        // press, once.
        if (!pendingShowEditMenu) return

        pendingShowEditMenu = false
        showHideEditMenu(true)
    }

    /** 列表底部留出编辑菜单高度（扣除导航栏高度） */
    private fun applyEditMenuHeight(menuHeightPx: Int) {
        // Non-positive heights are ignored. For example, a baseline of 20, a menu of 200 and a
        // navigation bar of 48 give a bottom padding of 20 + 200 - 48 = 172. The height is stored
        // so a later show can reapply it.
        if (menuHeightPx <= 0) return
        editMenuHeight = menuHeightPx
        val navHeight = SystemBarsUtils.getNavigationBarHeight(requireActivity())
        viewBinding.allBooksRecyclerView.setPadding(
            viewBinding.allBooksRecyclerView.paddingLeft,
            viewBinding.allBooksRecyclerView.paddingTop,
            viewBinding.allBooksRecyclerView.paddingRight,
            allBooksPaddingBottom + menuHeightPx - navHeight
        )
        needsPaddingReset = true
    }

    /**
     * 显示/隐藏底部编辑菜单；手指仍按在列表上时，显示推迟到抬起后
     */
    private fun showHideEditMenu(show: Boolean) {
        ReaderLogger.debug(TAG, "showHideDeleteView: show=$show, isShowing=${editShelvesMenuDialog.isShowing(childFragmentManager)}")
        // On the hide path, any deferred show is dropped and the padding is restored first, even
        // when the menu is not showing.
        if (show.not()) {
            pendingShowEditMenu = false
            try {
                resetBooksPadding()
            } catch (e: Exception) { e.printStackTrace() }
        }
        if (!show && !editShelvesMenuDialog.isShowing(childFragmentManager)) return
        // While the finger is on the list, the show waits for restoreEditMenuIfPending.
        if (show && selectionModeActive) {
            pendingShowEditMenu = true
            return
        }
        try {
            if (show) {
                // Reapplying the stored height sets the padding before the menu appears, since the
                // menu's dismiss reset it last time.
                if (editMenuHeight > 0) applyEditMenuHeight(editMenuHeight)
                editShelvesMenuDialog.show(childFragmentManager, "EditShelvesMenuDialog")
            }
            else editShelvesMenuDialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resetBooksPadding() {
        // Returns early when no menu padding was applied and the bottom padding already equals the
        // baseline.
        if (!needsPaddingReset && viewBinding.allBooksRecyclerView.paddingBottom == allBooksPaddingBottom) return
        viewBinding.allBooksRecyclerView.setPadding(
            viewBinding.allBooksRecyclerView.paddingLeft,
            viewBinding.allBooksRecyclerView.paddingTop,
            viewBinding.allBooksRecyclerView.paddingRight,
            allBooksPaddingBottom
        )
        needsPaddingReset = false
    }

    /** 根据模式更新列表容器的左右 padding */
    private fun applyGridPadding(isGrid: Boolean) {
        // Runs only when the mode changes. Grid mode puts dp_9 on both sides of the container and
        // list mode puts none; top and bottom padding are kept.
        if (isGridMode == isGrid) return

        isGridMode = isGrid

        val emptyPadding = if (isGrid) {
            resources.getDimensionPixelSize(CoreR.dimen.dp_9)
        } else {
            0
        }

        viewBinding.bookLibraryListContainer.setPadding(
            emptyPadding,
            viewBinding.bookLibraryListContainer.paddingTop,
            emptyPadding,
            viewBinding.bookLibraryListContainer.paddingBottom
        )
    }

    /**
     * 滚动时按累计偏移调整标题栏底部 padding，滚动 300px 内完成
     */
    private fun updateTitleBarOnScroll(dy: Int) {
        // For example, with expand 40px, collapsed 10px and an accumulated 150px, progress is 0.5
        // and the padding is 40 - 30 * 0.5 = 25. Past 300px the padding stays at 10, and progress
        // is clamped at 0 at the top. scrollOffset keeps the raw sum, so an offset beyond 300 has
        // to be scrolled back before the padding moves again.
        scrollOffset += dy

        val animationRange = 300f
        val progress = (scrollOffset / animationRange).coerceIn(0f, 1f)

        // An unchanged progress skips the padding update.
        if (progress == lastScrollProgress) return
        lastScrollProgress = progress

        val targetTitleBarPaddingBottom = titleBarPaddingBottomExpand -
            (titleBarPaddingBottomExpand - titleBarPaddingBottomCollapsed) * progress

        viewBinding.appBar.rootLayout.setPadding(
            viewBinding.appBar.rootLayout.paddingLeft,
            viewBinding.appBar.rootLayout.paddingTop,
            viewBinding.appBar.rootLayout.paddingRight,
            targetTitleBarPaddingBottom.toInt()
        )
    }

    companion object {
        private const val TAG = "MyLibraryFragment"
        private const val ARG_GROUP_ID = "group_id"
        private const val TAG_SHELVES_SORT_DIALOG = "shelves_sort_dialog"
        private const val TAG_BOOK_INFO_EDIT_DIALOG = "book_info_edit_dialog"
        /**
         * Builds the fragment with no arguments bundle, so groupIdArg is null and the main library
         * is shown.
         */
        fun create(): MyLibraryFragment {
            ReaderLogger.debug(TAG, "MyLibraryFragment newInstance:start!!!")
            return MyLibraryFragment()
        }
        /**
         * Puts the group id into the arguments, which groupIdArg reads to switch the fragment to
         * the group page.
         */
        fun destination(groupId: Int): FragmentDestination = FragmentDestination(
            MyLibraryFragment::class,
            Bundle().apply { putInt(ARG_GROUP_ID, groupId) }
        )
    }
}
