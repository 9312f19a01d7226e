/*
 * Hosts a two-page pager, with home at index 0 and library at index 1, and turns launch and new
 * intents into view-model actions: a shared file URI, a shared book id, and which page to open.
 * The companion writes the bundle keys that handlePendingIntent later reads and then clears, so
 * each intent's extras are acted on once. LiveData observers drive the rating and feedback
 * dialogs, the file picker, a bottom import sheet, and the TTS control bar with its blur backdrop.
 * A coroutine job delays showing the tab bar, so rapid visibility changes settle on the last
 * value.
 */
package com.solviria.app.page.home

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import com.blankj.utilcode.util.ColorUtils
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.FilePickerHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.page.home.fragment.HomeFragment
import com.solviria.app.page.home.fragment.MyLibraryFragment
import com.solviria.app.widget.showFeedbackDialog
import com.solviria.app.widget.showReviewRatingDialog
import app.binding3.HomeLayoutBinding as ActivityHomeBinding
import app.binding3.DragDismissDialogBinding
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import tabs.TabBinder
import tabs.TabPagerAdapter
import app.ui.state.HideImportChoiceDialogUiState
import app.ui.state.HomeTtsControlUiState
import app.ui.state.ShowImportChoiceDialogUiState as ImportChoiceDialogUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HomeActivity :
    BaseVMActivity<ActivityHomeBinding, HomeViewModel>(R.layout.activity_home) {

    companion object {

        /**
         * Builds the extras for opening this activity. Both action-type writes use the same key,
         * so when a URI and a non-empty book id are both given, the later write wins. For example,
         * createRequest(uri, "42") yields "open_share_book_link", and only the book id is acted
         * on, though the URI is still stored. The default tab name "main" is not "library", so
         * page 0 is selected. Passing null omits the key, which lets setupListeners restore the
         * view model's page instead.
         */
        fun createRequest(
            uri: Uri? = null,
            openBookId: String? = null,
            openTabName: String? = "main",
        ): NavigationUiState {

            val bundle = Bundle().apply {
                putParcelable("uri", uri)
                putString("open_book_id", openBookId)

                if (uri != null) {
                    putString(
                        "open_action_type",
                        "open_share_file"
                    )
                }
                if (!openBookId.isNullOrEmpty()) {
                    putString(
                        "open_action_type",
                        "open_share_book_link"
                    )
                }
                openTabName?.let {
                    putString("open_tab_name", it)
                }
            }

            return buildLaunchRequest(bundle)
        }

        /**
         * The bundle carries only a tab name, so no import or book navigation is triggered.
         * handlePendingIntent treats "library" as page 1 and any other name as page 0.
         */
        fun createForTab(tabName: String): NavigationUiState {
            val bundle = Bundle().apply {
                putString("open_tab_name", tabName)
            }

            return buildLaunchRequest(bundle)
        }

        fun createForLibrary(): NavigationUiState {
            return createForTab("library")
        }
        /**
         * ✅ 只负责构造 HomeActivity 的启动请求
         */
        private fun buildLaunchRequest(bundle: Bundle): NavigationUiState {
            return NavigationUiState(
                activityClass = HomeActivity::class.java,
                bundle = bundle
            )
        }
    }
    /**
     * Built on first access, which happens in initViews when it is assigned as the pager adapter.
     */
    private val tabMediator: TabPagerAdapter by lazy { createTabMediator() }

    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    private val filePicker: FilePickerHelper = FilePickerHelper()
    /**
     * Holds the pending delayed reveal of the tab bar, so that a newer pinnedVisible value can
     * cancel it.
     */
    private var pinnedShowJob: Job? = null

    override fun getBindingVariableId(): Int {
        return 32
    }

    override fun setupListeners() {
        registerFilePicker()
        observeViewModel()
        viewModel.initPageData(true)
        // Read before handlePendingIntent, because that call replaces the intent's extras with an
        // empty bundle and the key would no longer be found.
        val isHaveTabName =
            intent?.extras?.containsKey("open_tab_name") == true
        // Whenever an intent is present, this selects page 0 or page 1. The view model's pending
        // group index below overrides that choice only when no tab name was passed.
        handlePendingIntent(intent)
        loadHomeData()
        if (!isHaveTabName) {
            viewModel.getPendingGroupId()
                ?.let {
                    // A null result from getPendingGroupId leaves the page that
                    // handlePendingIntent selected.
                    binding.viewPager2.setCurrentItem(it, false)
                }
        }
    }

    override fun isImmersiveMode(): Boolean {
        return false
    }

    /**
     * Called from setup and from every resume, so the view model re-checks for the rating prompt
     * each time the screen returns to the foreground.
     */
    private fun loadHomeData() {
        viewModel.checkReviewRatingDialog()
    }

    override fun finish() {
        ReaderLogger.debug(logTag, "homeActivity finish")
        super.finish()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Stores the visible page index. Any exception is discarded so that pausing continues.
            viewModel.saveCurrentTabIndex(binding.viewPager2.currentItem)
        } catch(_: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        loadHomeData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ReaderLogger.debug(logTag, "onNewIntent")
        // Handles the delivered intent directly. Its extras are cleared inside, just as for the
        // launch intent.
        handlePendingIntent(intent)
    }

    /**
     * A null intent does nothing. An action type without its matching value, such as a shared-file
     * action with no URI or a link action with a null book id, changes no view-model state.
     */
    private fun handlePendingIntent(tempIntent: Intent?) {
        ReaderLogger.debug(logTag, "handlePendingIntent")
        tempIntent?.let {
            val extras = tempIntent.extras
            val actionType = extras?.getString("open_action_type")
            val uri = extras?.getParcelable<Uri>("uri")
            ReaderLogger.debug(logTag, "handlePendingIntent:actionType=$actionType uri=$uri")
            val openBookId = extras?.getString("open_book_id")
            ReaderLogger.debug(logTag, "handlePendingIntent,openBookId=$openBookId")
            when (actionType) {
                "open_share_file" -> {
                    if (uri != null) {
                        viewModel.setImportUri(uri)
                    }
                }

                "open_share_book_link" -> {
                    if (openBookId != null) {
                        viewModel.setNavigateBookId(openBookId)
                    }
                }

            }
            val openTabName = extras?.getString("open_tab_name")

            if (openTabName == "library") {
                // 直接首次跳到 MyLibrary，避免先显示主 Tab
                binding.viewPager2.setCurrentItem(1, false)
            } else {
                // Any other value, including a missing tab name, lands on the home page.
                binding.viewPager2.setCurrentItem(0, false)
            }
            // With empty extras, a repeated call on the same intent finds no action, URI or tab
            // name.
            tempIntent.replaceExtras(Bundle.EMPTY)
        }
    }

    // Does not call super, so no instance state is saved
    override fun onSaveInstanceState(outState: Bundle) {
        ReaderLogger.debug(logTag, "onSaveInstanceState:entry! ")
    }

    override fun recreate() {
        super.recreate()
        ReaderLogger.debug(logTag, "recreate")
    }

    override fun initViews() {
        titleBar.visibility = View.GONE
        binding.viewPager2.adapter = tabMediator
        setupAccessibility()
        setupBlurBackground()
        SystemBarsUtils.setBottomPadding(binding.tabLayout, dpToPxInt(5))
    }

    /**
     * The blur view samples the activity's content root and uses the window background as its
     * frame-clear drawable. Clipping to the background outline keeps the blurred area within the
     * view's background shape.
     */
    private fun setupBlurBackground() {
        val decorView = window.decorView
        val rootView: ViewGroup? = decorView.findViewById(android.R.id.content)
        val windowBackground: Drawable? = decorView.background
        binding.blueView.setupWith(rootView)
            .setBlurRadius(20f)
            .setFrameClearDrawable(windowBackground)
        binding.blueView.clipToOutline = true
        binding.blueView.outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    /**
     * Every rating is recorded in the view model first. A rating of 3 or less, such as 3.0, opens
     * the feedback dialog and submits the typed text with that rating. A rating of 3.5 or higher
     * starts the store review flow instead.
     */
    private fun handleRating(rating: Float) {
        viewModel.onReviewRatingSelected(rating)

        if (rating <= 3f) {
            showFeedbackDialog(
                { feedback ->
                    submitFeedback(rating, feedback)
                }
            )
        } else {
            requestReview()
        }
    }

    private fun submitFeedback(rating: Float, feedback: String) {
        viewModel.submitReviewFeedback(feedback, rating)
    }

    /**
     * The request is asynchronous. The review sheet is launched only from the completion listener,
     * once a ReviewInfo has been returned.
     */
    private fun requestReview() {
        val manager = ReviewManagerFactory
            .create(this)
        val flow = manager.requestReviewFlow()

        flow.addOnCompleteListener { task ->
            onReviewFlowComplete(manager, task)
        }
    }

    private fun onReviewFlowComplete(
        manager: ReviewManager,
        task: Task<*>
    ) {
        // On failure, the exception message is logged and no review UI is launched.
        if (!task.isSuccessful) {
            ReaderLogger.warn(
                logTag,
                "requestReviewFlow failed: ${task.exception?.message}"
            )
            return
        }

        manager.launchReviewFlow(this, task.result as ReviewInfo)
    }

    /**
     * Reports exactly two pages. Index 0 creates the home fragment and every other index creates
     * the library fragment, matching the 0 and 1 used by handlePendingIntent.
     */
    private class HomeTabFactory(
        private val activity: HomeActivity
    ) : TabPagerAdapter.FragmentFactory {
        override fun getFragmentCount(): Int {
            return 2
        }

        override fun onNeedCreateFragment(index: Int): Fragment {
            ReaderLogger.debug(activity.logTag, "onNeedCreateFragment:index=$index")
            return if (index == 0) {
                HomeFragment.newInstance()
            } else {
                MyLibraryFragment.create()
            }
        }
    }

    /**
     * Called once through the lazy tabMediator. HomeTabFactory decides which fragment backs each
     * pager index.
     */
    private fun createTabMediator(): TabPagerAdapter {
        return TabBinder
            .Builder(this)
            .withDefaultConfig()
            .setScrollEnabled(false)
            .setSmoothScroll(false)
            .addTabs(binding.tabHome, binding.tabLibrary)
            .attachViewPager(binding.viewPager2)
            .build(HomeTabFactory(this))
    }
    /**
     * The stored launcher is used later by the loading-event observer to open a multi-file picker.
     * The selected URIs come back through onFilesPicked.
     */
    private fun registerFilePicker() {
        ReaderLogger.debug(logTag, "registerFilePicker")
        filePickerLauncher = filePicker.registerForFiles(this) { uris ->
            onFilesPicked(uris)
        }
    }
    /**
     * A null result is ignored. A non-null list, even an empty one, is passed to the view model.
     */
    private fun onFilesPicked(uris: List<Uri>?) {
        if (uris != null) {
            ReaderLogger.debug(logTag, "registerFilePicker:size=${uris.size}")
            viewModel.handleSelectFile(uris)
        }
    }

    private fun updateUiState(uiState: HomeTtsControlUiState?) {
        // The blur backdrop is shown only when the state says it is visible. A null state hides
        // the backdrop, and the control bar still receives the null.
        binding.blueView.visibility = if (uiState?.isVisible == true) View.VISIBLE else View.GONE
        binding.audioControlBar.setUiState(uiState)
    }

    private fun observeViewModel() {
        ReaderLogger.debug(logTag, "setupObserves")
        viewModel.ttsControlBarViewModel.uiState
            .observe(this) { uiState ->
                updateUiState(uiState)
            }
        viewModel.ttsControlBarViewModel.progressLiveData
            .observe(this) { uiState ->
                binding.audioControlBar.setTtsDurationUiState(uiState!!)
            }

        // The rating dialog opens only when getContentIfNotHandled returns non-null content.
        viewModel.refreshEvent.observe(this) { event ->
            if (event.getContentIfNotHandled() != null) {
                showReviewRatingDialog(
                    activity = this,
                    onRatingSelected = {
                        onRatingSelected(it)
                    }
                )
            }
        }

        // Likewise, non-null event content opens the multi-file picker through the launcher
        // registered in setupListeners.
        viewModel.loadingEventLiveData.observe(this) { event ->
            if (event.getContentIfNotHandled() != null) {
                filePicker.launchMultipleFilePicker(null, filePickerLauncher)
            }
        }

        // VIP弹窗状态
        viewModel.navigationEventLiveData.observe(this) { event ->
            val state = event.getContentIfNotHandled()
            // Events without content are skipped. A hide state closes the dialog with the given
            // tag, and a show state builds the bottom import sheet under that tag.
            if (state == null) {
                return@observe
            }
            when (state) {
                is HideImportChoiceDialogUiState -> {
                    VipDialogHelper.dismissVipDialog(this, state.tag)
                }

                is ImportChoiceDialogUiState -> {
                    VipDialogHelper.showVipDialog(this, state.tag) {
                        setLayoutRes(R.layout.dialog_bottom_import_choice)

                        onBindView<DragDismissDialogBinding> { binding ->
                            binding.flytCancel.throttleClick {
                                AnalyticsUtil.trackClick(
                                    "rdify_ainvest_ralravexHome_popup_close"
                                )
                                dismiss()
                            }

                            // The online search option is shown and wired only when chooseType is
                            // true. Otherwise it is hidden and gets no click handler here.
                            val chooseType = viewModel.chooseType.value
                            if (chooseType) {
                                binding.searchForBooksOnlineCarView.visibility =
                                    View.VISIBLE
                                binding.searchForBooksOnlineCarView.throttleClick {
                                    state.onSearchForBooksOnlineAction.invoke()
                                    dismiss()
                                }
                            } else {
                                binding.searchForBooksOnlineCarView.visibility =
                                    View.GONE
                            }
                            // Each option runs its action and then dismisses the sheet. Text
                            // import calls the view model rather than an action carried by the
                            // state.
                            binding.importFromFileCarView.throttleClick {
                                state.onImportFromFileClickAction.invoke()
                                dismiss()
                            }
                            binding.importTextCarView.throttleClick {
                                viewModel.onImportTextClick()
                                dismiss()
                            }
                            binding.importFromComputerCarView.throttleClick {
                                state.onImportFromComputerClickAction.invoke()
                                dismiss()
                            }
                        }
                        doOnInit {
                            dialog?.window?.apply {
                                setGravity(
                                    Gravity.BOTTOM
                                )

                                setWindowAnimations(
                                    com.solviria.app.core.R.style.BottomSheetDialogAnimation
                                )
                                navigationBarColor = ColorUtils.getColor(com.solviria.app.core.R.color.core_color_virtual_navigation_bar_bg)
                            }
                        }
                        setGestureDismissData(GestureDismissData(true, R.id.gestureRootView))
                    }
                }
            }
        }

        viewModel.observeHomeTabBarState()
        // Showing waits 300 ms, and any pending reveal is cancelled first, so a true followed by a
        // false within 300 ms leaves the tab bar hidden. Hiding also hides the blur view, so the
        // delayed reveal calls updateUiState to bring the blur back if the TTS bar is still
        // visible.
        viewModel.pinnedVisible.observe(this) { isVisible ->
            if (isVisible) {
                pinnedShowJob?.cancel()
                pinnedShowJob = lifecycleScope.launch {
                    delay(300)
                    binding.tabLayout.visibility = View.VISIBLE
                    updateUiState(viewModel.ttsControlBarViewModel.uiState.value)
                }
            } else {
                pinnedShowJob?.cancel()
                binding.tabLayout.visibility = View.GONE
                binding.blueView.visibility = View.GONE
            }
        }
    }

    /**
     * Handles the rating first, then logs the click with the rating value under the "state" key.
     */
    private fun onRatingSelected(state: Float) {
        handleRating(state)
        AnalyticsUtil.trackClick(
            "rdify_ainvest_ralravexHome_ratingpopup_starclick",
            mutableMapOf(
                "state" to state
            )
        )
    }

    /**
     * Both the pager and its inner RecyclerView are excluded from accessibility importance. Each
     * also gets a delegate that reports it as a plain container rather than a list.
     */
    private fun setupAccessibility() {
        ViewCompat.setImportantForAccessibility(
            binding.viewPager2,
            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
        )

        ViewCompat.setAccessibilityDelegate(
            binding.viewPager2,
            ViewGroupAccessibilityDelegate()
        )

        // 同样处理 ViewPager2 内部的 RecyclerView
        val recyclerView = binding.viewPager2.getChildAt(0) as? RecyclerView
        // If the pager's first child is not a RecyclerView, the safe cast yields null and only the
        // pager itself is changed.
        recyclerView?.let {
            ViewCompat.setImportantForAccessibility(
                it,
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
            )

            ViewCompat.setAccessibilityDelegate(
                it,
                RecyclerAccessibilityDelegate(it)
            )
        }
    }

    private class ViewGroupAccessibilityDelegate : AccessibilityDelegateCompat() {

        override fun onInitializeAccessibilityEvent(
            host: View,
            event: AccessibilityEvent
        ) {
            super.onInitializeAccessibilityEvent(host, event)

            // 伪装为普通布局容器
            event.className = ViewGroup::class.java.name
            // Zero items and -1 indices strip the item range that the pager's accessibility events
            // would otherwise report.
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

            // 关键：移除 collection 信息
            info.setCollectionInfo(null)
        }
    }

    /**
     * Applies the same rewrite as the pager delegate, but extends
     * RecyclerViewAccessibilityDelegate so the RecyclerView keeps the item delegate that base
     * class supplies for its children.
     */
    private class RecyclerAccessibilityDelegate(
        recyclerView: RecyclerView
    ) : RecyclerViewAccessibilityDelegate(recyclerView) {

        override fun onInitializeAccessibilityEvent(
            host: View,
            event: AccessibilityEvent
        ) {
            super.onInitializeAccessibilityEvent(host, event)
            event.className = ViewGroup::class.java.name
            // Uses the same values as the pager delegate, so both levels report no item range.
            event.itemCount = 0
            event.fromIndex = -1
            event.toIndex = -1
        }

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)

            // 伪装为普通容器
            info.className = ViewGroup::class.java.name

            // 关键：移除 collection 信息，防止系统识别为列表
            info.setCollectionInfo(null)
        }
    }
}
