/*
 * Builds the home screen as one six-column grid list made of section adapters joined in a
 * ConcatAdapter, and shrinks the title bar as that list scrolls. initListeners reads the header
 * dimensions and listens for onboarding results. initObservers creates every adapter, picks which
 * ones appear from the view model's section config, selection flag and edit state, then subscribes
 * to view model streams that feed those adapters or open dialogs. Later section changes reorder
 * the same ConcatAdapter rather than replacing it. Scroll distance is summed into a 0–1 fraction
 * that blends paddings and icon scale between expanded and collapsed values.
 */
package com.solviria.app.page.home.fragment

import androidx.activity.result.ActivityResultLauncher
import app.home.adapter.BannerSection as BannerSectionAdapter
import app.home.adapter.ImportHeaderAdapter as HomeHeaderAdapter
import app.home.adapter.ReadingStatsAdapter as ReadingStatsSectionAdapter
import app.home.adapter.RecommendBookBarAdapter as RecommendBooksListAdapter
import app.home.adapter.ResumeReadingBarAdapter
import app.home.adapter.PageHeaderItem as ResumeReadingTitleAdapter
import app.home.adapter.SearchBarSection as SearchBarSectionAdapter
import app.home.adapter.ArrowTitleItem as SectionTitleAdapter
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import com.solviria.app.R
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.extensions.PivotEdge
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.extensions.setPivotAndScale
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.app.core.utils.GlideImageLoader
import com.solviria.app.data.rn.navigation.ReadingStatsNavigator
import com.solviria.app.page.home.GuestOnboardingStartTarget
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.page.home.dialog.GuestOnboardingDialog
import com.solviria.app.page.home.dialog.HomeSectionOrderDialog as HomeManageDialog
import com.solviria.app.page.home.dialog.ReadingStatsSettingDialog
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.home.uistate.HomeManagedSection
import com.solviria.app.page.home.uistate.HomeSectionConfig
import com.solviria.app.widget.ReadLoadingHeader
import com.synerel.list.util.setLayoutManager
import app.binding3.DialogHomePopupBinding
import app.binding3.HomeBaseBinding as FragmentHomeBinding
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import app.image.source.ImageResource

/**
 * 首页Fragment
 */
class HomeFragment : BaseVMFragment<FragmentHomeBinding, HomeViewModel>(R.layout.fragment_home) {

    override fun getBindingVariableId(): Int = 32

    companion object {
        private const val TAG = "HomeFragment"

        /**
         * Logs the call and returns a new fragment with no arguments.
         */
        fun newInstance(): HomeFragment {
            ReaderLogger.debug(TAG, "HomeFragment newInstance:start!!!")
            return HomeFragment()
        }
    }


    /**
     * RecyclerView配置相关
     */
    private lateinit var concatAdapter: ConcatAdapter
    /**
     * Holds the section-order dialog while it is open. A non-null value stops a second dialog from
     * opening, and the dialog's onDismiss sets it back to null.
     */
    private var homeManageDialog: HomeManageDialog? = null

    private val filePickerHelper = FilePickerHelper()
    /**
     * Assigned in registerFilePicker. That call runs before setupObserves, so the launcher exists
     * by the time loadingEventLiveData can ask for it.
     */
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    /**
     * 动画相关
     */
    private var scrollOffset = 0

    // Dimension values stored at init time
    private var titlePaddingTopExpanded: Int = 0
    /**
     * initDimensions fills each expanded/collapsed pair, and updateHeaderAnimation blends each
     * pair by the scroll fraction. At fraction 0 the expanded value applies; at 1 the collapsed
     * one does.
     */
    private var titlePaddingTopCollapsed: Int = 0

    private var titlePaddingBottomExpanded: Int = 0
    private var titlePaddingBottomCollapsed: Int = 0

    private var scrollViewPaddingTopExpanded: Int = 0
    private var scrollViewPaddingTopCollapsed: Int = 0

    /**
     * Adapter管理
     */
    private lateinit var searchBarSectionAdapter: SearchBarSectionAdapter
    private lateinit var bannerSectionAdapter: BannerSectionAdapter
    private lateinit var classicLibraryTitleAdapter: SectionTitleAdapter
    private lateinit var resumeReadingTitleAdapter: ResumeReadingTitleAdapter
    
    /**
     * 继续阅读栏Adapter
     */
    private lateinit var resumeReadingBarAdapter: ResumeReadingBarAdapter
    
    /**
     * 首页头部Adapter
     */
    private lateinit var homeHeaderAdapter: HomeHeaderAdapter
    
    /**
     * Despite the names, these values are passed as the scale factor to setPivotAndScale. Title
     * bar icons therefore go from full size at fraction 0 to 0.8 at fraction 1.
     */
    private var titleAlphaExpanded: Float = 1f    // 展开时图标缩放比例
    private var titleAlphaCollapsed: Float = 0.8f    // 折叠时图标缩放比例


    /**
     * 图书列表Adapter
     */
    private lateinit var recommendBooksListAdapter: RecommendBooksListAdapter
    /**
     * The reading stats section has its own title adapter and content adapter. They are added to
     * the list as a pair.
     */
    private lateinit var readingStatsTitleAdapter: SectionTitleAdapter
    private lateinit var readingStatsSectionAdapter: ReadingStatsSectionAdapter

    /**
     * 数值偏移量
     */
    private var listTopOffset: Int = 0
    private var listItemSpacing: Int = 0


    /**
     * 优化动画更新：减少不必要的刷新
     */
    private var lastScrollProgress = -1f

    /**
     * Opens the section-order dialog with the current section config. Guests get an empty
     * unavailable set; logged-in users get CLASSICS marked unavailable. Applying saves through the
     * view model, and dismissing clears homeManageDialog so the dialog can be opened again.
     */
    private fun showHomeManageDialog() {
        if (homeManageDialog != null) return
        homeManageDialog = HomeManageDialog(
            context = requireContext(),
            initialConfig = viewModel.shelfSections.value,
            unavailableSections = if (viewModel.userRepository.loginInfo.isGuestLogin) emptySet() else setOf(HomeManagedSection.CLASSICS),
            onApply = viewModel::saveHomeSectionConfig,
            onDismiss = { homeManageDialog = null },
        ).also { it.show() }
    }

    /**
     * Turns each scroll delta into a collapse fraction, then applies it to the title bar padding,
     * the list container padding and the title bar icon scale.
     */
    private fun updateHeaderAnimation(dy: Int) {
        // The offset is a running sum of dy, so scrolling back up lowers it again. Values below 0
        // or above 300 are clamped, so the fraction stays in the 0–1 range.
        scrollOffset += dy
        val threshold = 300f
        val fraction = (scrollOffset / threshold).coerceIn(0f, 1f)

        // lastScrollProgress starts at -1, so the first call always applies. After that, once
        // scrolling passes 300 px the fraction stays at 1 and no view is touched again until the
        // user scrolls back.
        if (fraction == lastScrollProgress) return
        lastScrollProgress = fraction

        // 更新 padding
        viewBinding.titleBar.updatePaddingView.apply {
            // Linear blend between the two paddings. For example, with an expanded value of 40 px,
            // a collapsed value of 20 px and a 150 px offset (fraction 0.5), top becomes 40 - 20 ×
            // 0.5 = 30.
            val top = titlePaddingTopExpanded - (titlePaddingTopExpanded - titlePaddingTopCollapsed) * fraction
            val bottom = titlePaddingBottomExpanded - (titlePaddingBottomExpanded - titlePaddingBottomCollapsed) * fraction
            // toInt truncates the blended value, so intermediate paddings round down.
            setPadding(paddingLeft, top.toInt(), paddingRight, bottom.toInt())
        }

        // The list container's top padding shrinks with the title bar, so the list content follows
        // the bar as it collapses.
        viewBinding.bookLibraryListContainer.apply {
            val topPadding = scrollViewPaddingTopExpanded - (scrollViewPaddingTopExpanded - scrollViewPaddingTopCollapsed) * fraction
            setPadding(paddingLeft, topPadding.toInt(), paddingRight, paddingBottom)
        }

        /**
         * 按 pivot 缩放标题栏图标
         */
        val alpha = titleAlphaExpanded - (titleAlphaExpanded - titleAlphaCollapsed) * fraction
        // The left icon scales around its left edge and the right-side icons around their right
        // edge. Each one shrinks toward its outer edge instead of toward its own center.
        viewBinding.titleBar.ralravexIconIv.setPivotAndScale(PivotEdge.LEFT, PivotEdge.CENTER, alpha)
        viewBinding.titleBar.configIv.setPivotAndScale(PivotEdge.RIGHT, PivotEdge.CENTER, alpha)
        // 头像与设置按钮一样以右侧为轴缩放
        viewBinding.titleBar.avatarSiv.setPivotAndScale(PivotEdge.RIGHT, PivotEdge.CENTER, alpha)
    }

    /**
     * Concat Adapters
     */
    private fun updateConcatAdapters(targetAdapters: List<RecyclerView.Adapter<*>>) {
        // Reorders the existing ConcatAdapter in place, comparing children by identity (===).
        // First it removes every child not in targetAdapters. Then, walking the target order, it
        // moves any adapter that is not already at its index. Example: current [A, B] and target
        // [B, A]. At index 0, B is removed from index 1 and inserted at 0, giving [B, A]. Index 1
        // then matches. Example: current [A, B, C] and target [A, C]. B is removed and nothing
        // else moves.
        val currentAdapter = concatAdapter
        val unmanagedAdapters = currentAdapter.adapters.filterNot { current -> targetAdapters.any { target -> target === current } }
        unmanagedAdapters.toList().forEach(currentAdapter::removeAdapter)

        targetAdapters.forEachIndexed { index, adapter ->
            if (currentAdapter.adapters.getOrNull(index) !== adapter) {
                // The adapter is removed from its old position before being added, so it never
                // sits in the ConcatAdapter twice.
                currentAdapter.adapters.firstOrNull { it === adapter }?.let(currentAdapter::removeAdapter)
                currentAdapter.addAdapter(index, adapter)
            }
        }
    }

    /**
     * Builds the ordered list of adapters to show. The search bar comes first when selectionFlow
     * is true. The banner comes next unless edit mode is on; a null edit state still shows the
     * banner. Each visible section config then adds its title and content adapters, in the
     * config's order.
     */
    private fun updateSectionAdapters(sectionConfigs: List<HomeSectionConfig>) {
        val adaptersToShow = mutableListOf<RecyclerView.Adapter<*>>()

        if (viewModel.selectionFlow.value) {
            adaptersToShow.add(searchBarSectionAdapter)
        }
        if (viewModel.isEditEnabledLive.value != true) {
            adaptersToShow.add(bannerSectionAdapter)
        }

        // Hidden sections add nothing. For example, with selection off, edit off and configs
        // [READING_STATS visible, RESUME_READING hidden, CLASSICS visible], the result is [banner,
        // readingStatsTitle, readingStatsSection, classicTitle, recommendBooks].
        sectionConfigs.filter { it.isVisible }.forEach { config ->
            when (config.section) {
                HomeManagedSection.RESUME_READING -> {
                    adaptersToShow.add(resumeReadingTitleAdapter)
                    adaptersToShow.add(resumeReadingBarAdapter)
                }

                HomeManagedSection.CLASSICS -> {
                    adaptersToShow.add(classicLibraryTitleAdapter)
                    adaptersToShow.add(recommendBooksListAdapter)
                }

                HomeManagedSection.READING_STATS -> {
                    // 阅读统计单独标题
                    adaptersToShow.add(readingStatsTitleAdapter)
                    // 阅读时间统计
                    adaptersToShow.add(readingStatsSectionAdapter)
                }
            }
        }

        // The first call for each list view builds the ConcatAdapter and attaches it to the list.
        // Later calls only reorder it, which keeps the scroll position and the view pool.
        if (!::concatAdapter.isInitialized || viewBinding.allBooksRecyclerView.adapter == null) {
            // With view types not isolated, the ConcatAdapter reports each child's own view type
            // numbers. The span lookup in initConcatAdapter depends on that to switch on raw
            // values such as 600 or 401.
            val config = ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .build()
            concatAdapter = ConcatAdapter(config, *adaptersToShow.toTypedArray())
            // When the view is recreated, the new RecyclerView has no adapter. That path builds a
            // fresh ConcatAdapter, even if one exists from the earlier view.
            viewBinding.allBooksRecyclerView.adapter = concatAdapter
        } else {
            updateConcatAdapters(adaptersToShow)
        }
    }

    /**
     * 初始化
     */
    override fun initListeners() {
        // Must run before any scroll reaches updateHeaderAnimation. Otherwise every padding pair
        // is still 0.
        initDimensions()  // 初始化尺寸

        // 观察引导式 onboarding 的回传结果
        parentFragmentManager.setFragmentResultListener(
            "guest_onboarding_source_shown",
            viewLifecycleOwner
        ) { _, _ ->
            viewModel.onGuestOnboardingSourceShown()
        }

        // A missing reason reads as 0, the Bundle.getInt default. A missing remark becomes an
        // empty string.
        parentFragmentManager.setFragmentResultListener(
            "guest_onboarding_source_selected",
            viewLifecycleOwner
        ) { _, result ->
            viewModel.onGuestOnboardingSourceSelected(
                reason = result.getInt("extra_source_base_reason"),
                remark = result.getString("extra_source_remark").orEmpty(),
            )
        }
    }

    /**
     * The order matters. initConcatAdapter creates every adapter, which must happen before
     * resetClassicLibraryState and the observers touch those lateinit fields. registerFilePicker
     * assigns the launcher before any loading event can use it.
     */
    override fun initObservers() {
        initConcatAdapter()
        registerFilePicker()
        setupObserves()
        resetClassicLibraryState()

        // Marks home visible, then loads the section config and the page data. Results arrive
        // through the observers registered above.
        viewModel.setHomeVisible(true)
        viewModel.loadHomeConfig()
        viewModel.loadData()   //加载数据
        setupRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Notifies the view model on every resume, not only the first one.
        viewModel.onHomeResume()
    }

    /**
     * 初始化尺寸
     */
    private fun initDimensions() {
        // 标题栏顶部内边距
        titlePaddingTopExpanded =
            resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_top_expand)
        titlePaddingTopCollapsed =
            resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_top_collapsed)
        // 标题栏底部内边距
        titlePaddingBottomExpanded =
            resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_bottom_expand)
        titlePaddingBottomCollapsed =
            resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_bottom_collapsed)

        // 滚动容器顶部内边距
        scrollViewPaddingTopExpanded =
            resources.getDimensionPixelSize(R.dimen.home_scroll_view_padding_top_expand)
        scrollViewPaddingTopCollapsed =
            resources.getDimensionPixelSize(R.dimen.home_scroll_view_padding_top_collapsed)

        // 列表偏移量
        listTopOffset = resources.getDimensionPixelOffset(com.solviria.app.core.R.dimen.dp_100)
        // getDimensionPixelOffset truncates to whole pixels, whereas the getDimensionPixelSize
        // calls above round.
        listItemSpacing = resources.getDimensionPixelOffset(com.solviria.app.core.R.dimen.dp_6)
    }

    /**
     * 初始化ConcatAdapter
     */
    private fun initConcatAdapter() {
        // Every adapter, including the title adapters, must exist before updateSectionAdapters
        // reads them. On the first pass, that call builds the ConcatAdapter and attaches it to the
        // list.
        ReaderLogger.debug(TAG, "initConcatAdapter")
        initSearchBarSectionAdapter()
        initBannerSectionAdapter()
        initTitleAdapters()
        initBookLibraryHeaderSectionAdapter()
        initAllBooksRecyclerView()
        initRecommendBooksAdapter()
        initReadingStatsSectionAdapter()
        updateSectionAdapters(viewModel.shelfSections.value)

        // Six columns. The span lookup below gives each item 6 (a full row), 2 (three per row) or
        // 1 (six per row).
        val gridLayoutManager = object : GridLayoutManager(requireContext(), 6) {
            override fun onInitializeAccessibilityNodeInfoForItem(
                recycler: RecyclerView.Recycler,
                state: RecyclerView.State,
                host: View,
                info: AccessibilityNodeInfoCompat
            ) {
                super.onInitializeAccessibilityNodeInfoForItem(recycler, state, host, info)
                // Drops the row and column position info the grid would otherwise report for each
                // item.
                info.setCollectionItemInfo(null)
            }
        }

        // 按 viewType 决定每个 item 占用的列数
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (concatAdapter.getItemViewType(position)) {
                    100, 200, 500 -> gridLayoutManager.spanCount
                    600 -> 2
                    602, 304, 305, 400 -> gridLayoutManager.spanCount
                    401 -> 2
                    300, 301, 302 -> gridLayoutManager.spanCount
                    else -> 1
                }
            }
        }
        viewBinding.allBooksRecyclerView.setLayoutManager(gridLayoutManager)

        // Marks the list container itself as not important for accessibility. This flag does not
        // hide its children.
        ViewCompat.setImportantForAccessibility(
            viewBinding.allBooksRecyclerView,
            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
        )
        // Presents the list as a plain ViewGroup to accessibility services. Events report no item
        // count and no index range, and the node carries no collection info.
        ViewCompat.setAccessibilityDelegate(
            viewBinding.allBooksRecyclerView,
            object : RecyclerViewAccessibilityDelegate(viewBinding.allBooksRecyclerView) {
                override fun onInitializeAccessibilityEvent(
                    host: View,
                    event: AccessibilityEvent
                ) {
                    super.onInitializeAccessibilityEvent(host, event)
                    event.className = ViewGroup::class.java.name
                    event.itemCount = 0
                    event.fromIndex = -1
                    event.toIndex = -1
                }

                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = ViewGroup::class.java.name
                    info.setCollectionInfo(null)
                }
            }
        )
    }

    /**
     * 配置RecyclerView
     */
    private fun initAllBooksRecyclerView() {
        // Change animations are off, so in-place rebinds such as the payload updates from
        // updateItem do not crossfade. Adds, removes and moves, including those from
        // updateConcatAdapters reordering, use the platform short animation time.
        viewBinding.allBooksRecyclerView.itemAnimator =
            DefaultItemAnimator().apply {
                supportsChangeAnimations = false
                val duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
                addDuration = duration
                removeDuration = duration
                moveDuration = duration
            }

        // Each call adds another listener. It is reached only through initConcatAdapter.
        addAllBooksScrollListener()
    }

    private fun initSearchBarSectionAdapter() {
        ReaderLogger.debug(TAG, "initSearchBarSectionAdapter")
        searchBarSectionAdapter = SearchBarSectionAdapter(viewModel)
    }

    private fun initBannerSectionAdapter() {
        ReaderLogger.debug(TAG, "initBannerSectionAdapter")
        bannerSectionAdapter = BannerSectionAdapter(viewModel, this)
    }

    private fun initBookLibraryHeaderSectionAdapter() {
        ReaderLogger.debug(TAG, "initBookLibraryHeaderSectionAdapter")
        // Creates the resume-reading bar adapter. The allBookListUiState and notifyItemEvents
        // observers later fill and update it.
        resumeReadingBarAdapter = ResumeReadingBarAdapter(viewModel)
    }

    /**
     * 初始化图书列表Adapter
     */
    private fun initRecommendBooksAdapter() {
        recommendBooksListAdapter = RecommendBooksListAdapter(viewModel)
    }

    /**
     * 重置经典书单区块的显示状态
     */
    private fun resetClassicLibraryState() {
        // Hides both the classics title and its book list. This runs on setup and again whenever
        // the recommendation list arrives empty.
        classicLibraryTitleAdapter.setSectionVisible(false)
        recommendBooksListAdapter.setSectionVisible(false)
    }

    private fun addAllBooksScrollListener() =
        viewBinding.allBooksRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                /**
                 * 在滑动过程中更新动画
                 */
                updateHeaderAnimation(dy)
            }
        })

    private fun setupRefresh() {
        // Sets a custom refresh header. The listener forwards pulls to the view model.
        viewBinding.refreshLayout.setRefreshHeader(ReadLoadingHeader(requireContext()))
        viewBinding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                ReaderLogger.debug(TAG, "onRefresh:start!!!")
                // The refreshingLiveData observer closes the refresh once the view model reports
                // false.
                viewModel.onRefresh()
            }
        })
    }

    private fun hidePopupConfigDialog() {
        ReaderLogger.debug(TAG, "hidePopupConfigDialog")
        // Dismisses by the same tag the popup is shown with in setupObserves.
        VipDialogHelper.dismissVipDialog(this, "PopupConfigDialog")
    }

    private fun initTitleAdapters() {
        // The title adapters are created here, before updateSectionAdapters places them into the
        // list.
        resumeReadingTitleAdapter = ResumeReadingTitleAdapter(getString(com.solviria.app.resource.R.string.str_main_resume_reading))
        homeHeaderAdapter = HomeHeaderAdapter(viewModel)

        val classicsTitle = getString(com.solviria.app.resource.R.string.str_home_classics)
        classicLibraryTitleAdapter = SectionTitleAdapter(
            title = classicsTitle,
            onClickAction = { viewModel.onClassicsTitleClick() },
        )

        val readingStatsTitle = getString(com.solviria.app.resource.R.string.str_home_reading_stats)
        // The reading stats title uses the title bar's expanded top padding as its own top
        // padding.
        val topPadding = resources.getDimensionPixelSize(R.dimen.home_title_bar_padding_top_expand)
        readingStatsTitleAdapter = SectionTitleAdapter(
            title = readingStatsTitle,
            paddingTop = topPadding,
            onClickAction = { ReadingStatsNavigator.openReadingStats(requireContext()) },
        )
    }

    private fun initReadingStatsSectionAdapter() {
        // The initial state is a snapshot taken at creation time; later states arrive through
        // updateUiState in the readingStatsUiState observer. The goal click opens the settings
        // dialog seeded with the current targetMinutes.
        readingStatsSectionAdapter = ReadingStatsSectionAdapter(
            initialUiState = viewModel.readingStatsUiState.value,
            onClickStats = { ReadingStatsNavigator.openReadingStats(requireContext()) },
            onClickGoal = { state ->
                ReadingStatsSettingDialog
                    .newInstance(state.targetMinutes)
                    .show(parentFragmentManager, "ReadingStatsSettingDialog")
            },
        )
    }


    private fun registerFilePicker() {
        ReaderLogger.debug(TAG, "registerFilePicker")
        // A null result is passed on as an empty list, so handleSelectFile always receives a
        // non-null list.
        filePickerLauncher = filePickerHelper.registerForFilesInFragment(this) { uris ->
            viewModel.handleSelectFile(uris.orEmpty())
        }
    }

    /**
     * 初始化观察者
     */
    private fun setupObserves() {
        ReaderLogger.debug(TAG, "setupObserves")

        // Acts only when the event wrapper hands over its content. showHomeManageDialog then
        // ignores the request if the dialog is already open.
        viewModel.showHomeManageDialogEvent
            .observe(viewLifecycleOwner) { event ->
                event.getContentIfNotHandled()?.let {
                    showHomeManageDialog()
                }
            }
        // Both the section config and the selection flag trigger a rebuild. The selection observer
        // reads the latest section config directly.
        viewModel.shelfSections.asLiveData().observe(viewLifecycleOwner) { data ->
            updateSectionAdapters(data)
        }
        viewModel.selectionFlow.asLiveData().observe(viewLifecycleOwner) {
            updateSectionAdapters(viewModel.shelfSections.value)
        }

        // 引导式 onboarding 的启动事件
        viewModel.guestOnboardingStartEvent
            .observe(this) { event ->
                event.getContentIfNotHandled()?.also {
                    // If no onboarding dialog is showing, a new one is created, told whether it
                    // starts at SOURCE. If one is already showing, only a SOURCE target does
                    // anything: it asks that dialog to show its source card. Other targets are
                    // dropped.
                    val fragment = parentFragmentManager
                        .findFragmentByTag("GuestOnboardingDialog") as? GuestOnboardingDialog
                    if (fragment == null) {
                        GuestOnboardingDialog.newInstance(it == GuestOnboardingStartTarget.SOURCE)
                            .show(parentFragmentManager, "GuestOnboardingDialog")
                    } else if (it == GuestOnboardingStartTarget.SOURCE) {
                        fragment.showSourceCardIfReady()
                    }
                }
            }

        // 引导式 onboarding 的关闭事件
        viewModel.guestOnboardingDismissEvent
            .observe(this) { event ->
                event.getContentIfNotHandled()?.let {
                    val fragment = parentFragmentManager
                        .findFragmentByTag("GuestOnboardingDialog") as? GuestOnboardingDialog
                    // dismissAllowingStateLoss also works after the fragment's state has been
                    // saved. The call does nothing if no dialog with that tag exists.
                    fragment?.dismissAllowingStateLoss()
                }
            }

        // Whether the banner section shows depends on whether the list is non-empty. The list is
        // set afterwards.
        viewModel.bannerList
            .observe(this) { bannerList ->
                bannerSectionAdapter.setSectionShown(bannerList.isNotEmpty())
                // 更新Adapter数据
                bannerSectionAdapter.setBanners(bannerList)
            }

        // A null state is logged and ignored. An empty list hides both the resume-reading title
        // and its bar. A non-empty list shows them both and submits a copy of the list.
        viewModel.allBookListUiState
            .observe(this) { data ->
                val list = data?.list
                ReaderLogger.debug(TAG, "allBookListUiState observe ,size=${list?.size}")
                if (data == null) return@observe
                data.list.also { data ->
                    if (data.isEmpty()) {
                        resumeReadingBarAdapter.setShown(false)
                        resumeReadingTitleAdapter.setHeaderVisible(false)
                    } else {
                        resumeReadingTitleAdapter.setHeaderVisible(true)
                        resumeReadingBarAdapter.setShown(true)
                        // A fresh mutable copy is submitted each time, so the adapter never holds
                        // the view model's list instance.
                        resumeReadingBarAdapter.submitList(data.toMutableList())
                    }
                }
            }

        // 观察文件选择
        viewModel.loadingEventLiveData.observe(this) {
            it.getContentIfNotHandled()?.let {
                // Each loading event opens the multi-file picker once, through the launcher
                // registered in registerFilePicker.
                filePickerHelper.launchMultipleFilePicker(null, filePickerLauncher)
            }
        }

        // 观察首页数据更新通知
        viewModel.notifyItemEvents.observe(this) {
            // Only the "allBookList" target is handled. The item must be a HomeAllBookUiState,
            // otherwise it is logged and skipped. A matching row is found by bookId and updated
            // with the given payload.
            it.getContentIfNotHandled()?.let { updateData ->
                if (updateData.listName == "allBookList") {
                    val bookItem = updateData.updateData
                    if (bookItem !is HomeAllBookUiState) {
                        ReaderLogger.info(TAG, "updateData is not HomeAllBookUiState")
                        return@let
                    }
                    resumeReadingBarAdapter.updateItem(
                        bookItem,
                        { book -> book.bookId == bookItem.bookId },
                        updateData.payload
                    )
                }
            }
        }

        // The hint is resolved against the context into a plain string before it reaches the
        // search bar.
        viewModel.searchHint.observe(this) { hintData ->
            searchBarSectionAdapter.setPrompt(hintData.hint.resolve(requireContext()).toString())
        }


        // 编辑态变化时移除banner
        viewModel.isEditEnabledLive.observe(this) {
            // Any change to the edit state rebuilds the adapter list right away, which leaves the
            // banner out only while editing is enabled.
            updateSectionAdapters(viewModel.shelfSections.value)
        }

        // 弹窗配置
        viewLifecycleOwner.lifecycleScope.launch {
            // Collected in the view lifecycle scope, so collection stops when the view is
            // destroyed. A null config also fails the switch check, because null?.switch is null.
            // After that check, popupConfig is known to be non-null.
            viewModel.popupConfigFlow.collect { popupConfig ->
                ReaderLogger.debug(TAG, "popupConfig.observe data=$popupConfig")
                if (popupConfig?.switch != 1) {
                    return@collect
                }
                // For type 1, the view model is told to disable the popup before it is shown.
                if (popupConfig.type == 1) {
                    viewModel.disablePopup()
                }

                VipDialogHelper.showVipDialog(this@HomeFragment, "PopupConfigDialog") {
                    setLayoutRes(R.layout.dialog_home_popup)
                    onBindView { dialogBinding: DialogHomePopupBinding ->
                        dialogBinding.btnGet.throttleClick {
                            // A null link is passed as an empty string. The popup is dismissed
                            // right after the link is opened.
                            this@HomeFragment.viewModel.openLink(popupConfig.link ?: "")
                            hidePopupConfigDialog()
                        }
                        dialogBinding.ivClose.throttleClick {
                            hidePopupConfigDialog()
                        }
                        dialogBinding.label.text = popupConfig.description
                        dialogBinding.btnGet.text = popupConfig.buttonTitle
                        GlideImageLoader.loadImage(
                            context = requireContext(),
                            imageResource = ImageResource.DrawablePath(popupConfig.imgUrl.orEmpty()),
                            imageView = dialogBinding.ivIcon
                        )
                    }

                    doOnInit {
                        // The window animation is set in doOnInit, once the dialog and its window
                        // exist.
                        dialog?.window?.setWindowAnimations(
                            com.solviria.app.core.R.style.DialogIOSAnimation
                        )
                    }
                    // Runs inside the configuration block, so the popup is marked as shown while
                    // the dialog is being set up.
                    this@HomeFragment.viewModel.markPopupShown()
                }.doOnDismiss {
                    ReaderLogger.debug(TAG, "PopupConfigDialog onDismiss")
                }
            }
        }

        // A null list is ignored. A non-empty list makes the book list and its title visible and
        // submits a copy. An empty list hides both again through resetClassicLibraryState.
        viewModel.recommendBookListUiState.observe(this) { data ->
            data?.let {
                ReaderLogger.info(TAG, "recommendBookListUiState:observerd! size=${it.size}")
                if (it.isNotEmpty()) {
                    recommendBooksListAdapter.setSectionVisible(true)
                    recommendBooksListAdapter.submitBooks(it.toMutableList())
                    classicLibraryTitleAdapter.setSectionVisible(true)
                    ReaderLogger.info(TAG, "recommendBookListUiState:observerd! isLoadingData=${it[0].highlighted}")
                } else {
                    resetClassicLibraryState()
                }
            }
        }

        // The title's visibility follows isVisible, and the section adapter receives the whole
        // state.
        viewModel.readingStatsUiState.observe(this) { data ->
            readingStatsTitleAdapter.setSectionVisible(data.isVisible)
            readingStatsSectionAdapter.updateUiState(data)
        }

        // Refresh is finished only when refreshing is explicitly false and the layout is still
        // refreshing. True or null values are ignored.
        viewModel.refreshingLiveData.observe(this) { refreshing ->
            if (refreshing == false && viewBinding.refreshLayout.isRefreshing) {
                viewBinding.refreshLayout.finishRefresh()
            }
        }
    }
}
