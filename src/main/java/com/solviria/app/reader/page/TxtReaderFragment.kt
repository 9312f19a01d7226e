/*
 * Hosts a TXT navigator as a child fragment of the reader screen. It keeps the navigator's top and
 * bottom content insets in step with the header and footer, and shows a selection menu for
 * selected text. onCreate installs a fragment factory built from the TxtReaderState before
 * super.onCreate, so every navigator instance, whether new or restored, is built through it.
 * onCreateView finds that navigator and wires layout and selection listeners, and onViewCreated
 * binds user preferences and jump events to it. Insets are recomputed on layout changes, page
 * changes and screen-lock changes, and are sent only when they differ unless forced. The selection
 * menu controller is built lazily and cached until a configuration change drops it.
 */
package com.solviria.app.reader.page

import app.event.ShowEvent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.commitNow
import androidx.fragment.app.replace
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.utils.MainThreadUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.ReaderSelectionMenuController
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.widget.SettingDialogText
import org.readium.adapter.txtlegado.navigator.FontFamilyEntry
import kotlinx.coroutines.launch
import app.livedata.Event
import log.Logger
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtSettings
import org.readium.adapter.txtlegado.navigator.LegadoTxtNavigatorFactory
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.navigator.txt.TxtContentInsetsPx
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.shared.publication.Locator
import androidx.core.content.res.ResourcesCompat
import selection.EnhancedSelectionData
import selection.SelectionListener
import reader.session.TxtReaderState
import app.model.ReaderTheme

/**
 * TXT 阅读器 Fragment
 *
 * 使用 Legado TXT 导航器进行文本渲染和分页显示
 */
class TxtReaderFragment : VisualReaderFragment() {

    /**
     * Assigned in onCreateView from the child fragment manager; reading it earlier throws, which
     * the inset methods guard against with runCatching.
     */
    override lateinit var navigator: TxtNavigatorFragment<LegadoTxtSettings, LegadoTxtPreferences>

    /**
     * Kept so removeLayoutListeners can detach the same instance from the header and the footer's
     * parent; null while none is registered.
     */
    private var layoutChangeListener3: View.OnLayoutChangeListener? = null
    /**
     * Built on first use by getSelectionMenuController and set back to null by resetSelectionMenu.
     */
    private var selectionMenu: ReaderSelectionMenuController? = null
    /**
     * Filled with the family name of each available font while the navigator configuration is
     * built; being a set, a repeated name is stored once.
     */
    private val fontFamilies = mutableSetOf<String>()
    /**
     * Last insets sent to the navigator; applyContentInsets compares against it to skip repeats,
     * and clearing it on view teardown makes the next update after recreation always send.
     */
    private var contentInsets: TxtContentInsetsPx? = null

    /**
     * Opens the TXT settings dialog and repaints the page background whenever the dialog reports a
     * new colour mode.
     */
    override fun updateProgressDisplay() {
        val settingDialog =
            SettingDialogText.newInstance()
        settingDialog.setOnColorModeChanged {
            applyColorMode(it)
        }
        settingDialog.show(childFragmentManager, "setting_txt")
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        // The safe cast gives null for any other repository type, which sends control to the
        // fallback branch below.
        val readerState = viewModel.getRepositoryInfo() as? TxtReaderState


        readerState?.let { readerState ->

            val navigatorFactory = readerState.navigatorFactory
            val initLocator = readerState.initialLocation
            // Takes only the current preferences value for the initial build; later changes reach
            // the navigator through the bind call in onViewCreated.
            val lp = readerState.preferencesManager.getPreferencesFlow().value


            // The factory must be set before super.onCreate, because the fragment manager can
            // restore the saved navigator during that call and would otherwise construct it
            // without these arguments.
            childFragmentManager.fragmentFactory =
                navigatorFactory.createFragmentFactory(
                    initLocator,
                    lp,
                    viewModel,
                    object : TxtNavigatorFragment.PaginationListener {
                        // Insets are pushed with force on every page change, even if they are
                        // unchanged, before the page is reported to the view model.
                        override fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {
                            super.onPageChanged(pageIndex, totalPages, locator)
                            // 更新页面信息
                            forceUpdateContentInsets()
                            viewModel.onPageChanged(pageIndex, totalPages, locator, null, null, false)
                        }
                    },
                    TxtNavigatorFragment.Configuration.build {

                        Logger.log(TAG, "预设字体：${viewModel.availableFonts}")

                        // Each available font is registered with the navigator by family name and
                        // file path, and its family name is also recorded locally.
                        viewModel.availableFonts.forEach { font ->

                            this@TxtReaderFragment.fontFamilies.add(font.fontFamily)

                            addFontFamily(
                                FontFamilyEntry(
                                    fontFamily = FontFamily(font.fontFamily),
                                    fontPath = font.fontPath
                                )
                            )
                        }
                    }
                )
        } ?: run {  // 缺少阅读状态时设置默认工厂并关闭页面
            // Even when the activity is about to close, a factory is installed so that a navigator
            // restored during super.onCreate can still be constructed; the return skips the second
            // super.onCreate call.
            childFragmentManager.fragmentFactory =
                TxtNavigatorFragment.createFactory(
                    LegadoTxtNavigatorFactory(
                        applicationContext = requireContext().applicationContext
                    )
                )
            super.onCreate(savedInstanceState)
            requireActivity().finish()
            return
        }
        super.onCreate(savedInstanceState)
    }

    override fun canShowMenu(): Boolean {
        return false
    }

    /**
     * Locking or unlocking the screen forces the current insets onto the navigator.
     */
    override fun onScreenLockChanged(locked: Boolean) {
        forceUpdateContentInsets()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The navigator is added only on first creation; after recreation the fragment manager
        // restores it under the same tag. commitNow makes it findable on the very next line.
        if (savedInstanceState == null) {
            childFragmentManager.commitNow {
                replace<TxtNavigatorFragment<LegadoTxtSettings, LegadoTxtPreferences>>(
                    R.id.fragment_content_container, TAG_NAVIGATOR, Bundle()
                )
            }
        }

        // Throws if no fragment carries the tag, and the cast is unchecked against the generic
        // types.
        navigator = childFragmentManager.findFragmentByTag(TAG_NAVIGATOR)!! as TxtNavigatorFragment<LegadoTxtSettings, LegadoTxtPreferences>
        // Registered after navigator is assigned, so any immediate inset update does not bail out
        // at its guard.
        setupLayoutListeners()
        // Both callbacks post their UI work through MainThreadUtils.runOnMain before touching the
        // menu.
        navigator.selectionListener = object :
            SelectionListener {
            override fun clear() {
                Logger.log(TAG, "hideSelectionMenu")
                MainThreadUtils.runOnMain {
                    notifyTextSelectionMenuHidden()
                    dismissSelectionMenu()
                }
            }

            override fun show(renderView: View, selectionData: EnhancedSelectionData) {
                Logger.log(TAG, "showSelectionMenu: selectionData=$selectionData")
                MainThreadUtils.runOnMain {
                    notifyTextSelectionMenuShown()
                    val groupedRelations = viewModel.getSelectionCfiRelations(selectionData.parsedCfi, selectionData.locator)
                    // The TTS flag is true when playback is not active, and also when there is no
                    // TTS view model at all; the Ask AI flag follows isFeatureEnabled.
                    showSelectionMenu(
                        SelectionOperateData(
                            renderView = renderView,
                            selectionData = selectionData,
                            groupedRelations = groupedRelations,
                            hasTtsService = !(viewModel.ttsViewModel?.isPlaybackActive() ?: false),
                            shouldShowAskAi = viewModel.isFeatureEnabled()
                        )
                    )
                }
            }
        }


        return view
    }

    /**
     * The controller is suspended and then dismissed after super.onDestroy; the cached reference
     * itself is kept.
     */
    override fun onDestroy() {
        super.onDestroy()
        selectionMenu?.suspendSelectionMenu()
        dismissSelectionMenu()
    }

    /**
     * Listeners are removed before super.onDestroyView, while binding is still used to reach the
     * header and footer views.
     */
    override fun onDestroyView() {
        removeLayoutListeners()
        super.onDestroyView()
    }

    fun onPreferencesBound() {
        // TXT 页面没有额外的偏好设置绑定逻辑
    }

    /**
     * The preferences view model is cast unchecked to the TXT settings types so it can bind to
     * this navigator for the view's lifetime.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (viewModel.userPreferencesViewModel as UserPreferencesViewModel<LegadoTxtSettings, LegadoTxtPreferences>).bind(
            navigator,
            viewLifecycleOwner
        )
        onPreferencesBound()

        observeReaderState()
    }

    /**
     * 观察阅读器UI状态变化，跳转到状态中的位置
     */
    private fun observeReaderState() {
        // Each event is consumed once, so a view recreated after a jump does not jump again to an
        // already handled locator.
        viewModel.jumpLocatorEvent.observe(viewLifecycleOwner) { event: Event<JumpLocatorUiState> ->
            event.getContentIfNotHandled()?.let { state -> navigateToLocator(state.locator, state.animated) }
        }
    }


    /**
     * The next chapter is resolved in a coroutine tied to the fragment lifecycle; a null result
     * means no move.
     */
    override fun onNextArrowClick() {
        lifecycleScope.launch {
            val locator = viewModel.getNextChapter(navigator)
            if (locator != null) {
                navigateToLocator(locator, false)
            }
        }
    }

    override fun onPreArrowClick() {
        lifecycleScope.launch {
            val locator = viewModel.getPreChapter(navigator)
            if (locator != null) {
                navigateToLocator(locator, false)
            }
        }
    }

    override fun onResumeNavigator() {
        dismissSelectionMenu()
    }

    /**
     * The theme colour is resolved without a Theme, so only the resource value is used, and it is
     * applied to the page render layout.
     */
    override fun applyColorMode(colorMode: ReaderTheme) {
        val currentColor =
            ResourcesCompat.getColor(
                resources,
                colorMode.colorRes,
                null
            )

        binding.pageRenderLayout.setBackgroundColor(currentColor)
    }

    /**
     * Only emits an analytics event; no bookmark state is touched here.
     */
    override fun onBookmarkStateChanged() {
        Reader.emitAnalytics(ShowEvent("Reader_Show_Menu"))
    }

    override fun clearNavigatorSelection() {
        Logger.log(TAG, "clearNavigatorSelection")
        navigator.clearSelection()
    }

    /**
     * The cached controller is discarded after a configuration change so the next selection builds
     * one against the current context and views.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resetSelectionMenu()
    }

    private fun showSelectionMenu(selectionData: SelectionOperateData) {
        getSelectionMenuController().showSelectionMenu(selectionData)
    }

    private fun resetSelectionMenu() {
        Logger.log(TAG, "resetSelectionMenu")
        dismissSelectionMenu()
        selectionMenu = null
    }

    /**
     * The hidden notification is sent even when no controller exists yet.
     */
    private fun dismissSelectionMenu() {
        Logger.log(TAG, "dismissSelectionMenu: hasController=${selectionMenu != null}")
        notifyTextSelectionMenuHidden()
        selectionMenu?.dismissSelectionMenu()
    }

    /**
     * Returns the cached controller or builds one and stores it via also, so later calls reuse it
     * until resetSelectionMenu.
     */
    private fun getSelectionMenuController(): ReaderSelectionMenuController {
        return selectionMenu ?: ReaderSelectionMenuController(
            context = requireContext(),
            lifecycleScope = lifecycleScope,
            parentView = binding.root,
            fragmentManager = childFragmentManager,
            translateFragmentManager = requireActivity().supportFragmentManager,
            activityViewModel = viewModel,
            bookLang = viewModel.getBookLanguageCode(),
            clearSelection = ::clearNavigatorSelection,
            onAiConversation = { selectionData, hideSelectionUi ->
                handleSelectionMenuAction(selectionData, hideSelectionUi)
            },
            tag = TAG
        ).also { selectionMenu = it }
    }

    private fun onLayoutChanged(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        updateContentInsets()
    }

    /**
     * Detaching first means calling this twice never leaves duplicate persistent listeners. The
     * footer listener sits on the parent of pageFooterLayout, not on the layout itself.
     */
    private fun setupLayoutListeners() {
        removeLayoutListeners()
        val listener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
        layoutChangeListener3 = listener
        binding.pageHeaderLayout.addOnLayoutChangeListener(listener)
        val pageFooterView = binding.pageFooterLayout.parent as? View
        pageFooterView?.addOnLayoutChangeListener(listener)
        
        // 只触发一次的布局监听器
        val delayedListenerFactory = {
            object : View.OnLayoutChangeListener {
                /**
                 * Each factory call yields a fresh listener that removes itself after its first
                 * layout callback, giving one update per view.
                 */
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    updateContentInsets()
                }
            }
        }
        
        // 已完成布局时立即更新，否则等待下一次布局
        val pageRenderLayout = binding.pageRenderLayout
        // For the render layout, header and footer in turn, a view already laid out with no
        // pending layout updates at once; otherwise it waits for its next layout pass.
        if (pageRenderLayout.isLaidOut && !pageRenderLayout.isLayoutRequested) {
            updateContentInsets()
        } else {
            pageRenderLayout.addOnLayoutChangeListener(delayedListenerFactory())
        }
        
        if (binding.pageHeaderLayout.isLaidOut && !binding.pageHeaderLayout.isLayoutRequested) {
            updateContentInsets()
        } else {
            binding.pageHeaderLayout.addOnLayoutChangeListener(delayedListenerFactory())
        }
        
        pageFooterView?.let { footerView ->
            if (footerView.isLaidOut && !footerView.isLayoutRequested) {
                updateContentInsets()
            } else {
                footerView.addOnLayoutChangeListener(delayedListenerFactory())
            }
        }
    }

    private fun removeLayoutListeners() {
        // With no persistent listener registered there is nothing to detach, and the cached insets
        // are left as they are.
        val listener = layoutChangeListener3 ?: return
        binding.pageHeaderLayout.removeOnLayoutChangeListener(listener)
        val pageFooterView = binding.pageFooterLayout.parent as? View
        pageFooterView?.removeOnLayoutChangeListener(listener)
        layoutChangeListener3 = null
        contentInsets = null
    }

    private fun updateContentInsets() {
        // Returns quietly while navigator is not yet assigned. With page flip on, insets come from
        // getTopInsetPx and getBottomInsetPx; otherwise from measured header and footer heights,
        // e.g. a visible 120px header and a gone footer give (120, 0).
        if (runCatching { navigator }.isFailure) return
        val pageFooterView = binding.pageFooterLayout.parent as? View
        val insets = if (isPageFlipEnabled()) {
            TxtContentInsetsPx(
                getTopInsetPx(),
                getBottomInsetPx()
            )
        } else {
            TxtContentInsetsPx(
                measureViewHeight(binding.pageHeaderLayout),
                measureViewHeight(pageFooterView)
            )
        }
        // Outside page-flip mode a (0, 0) result is treated as not yet measured and skipped,
        // keeping the previous insets.
        if (!isPageFlipEnabled() && insets.top == 0 && insets.bottom == 0) {
            return
        }
        applyContentInsets(insets, force = false)
    }
    
    /**
     * Same computation as updateContentInsets, but the result is always sent, even when equal to
     * the cached value.
     */
    private fun forceUpdateContentInsets() {
        if (runCatching { navigator }.isFailure) return
        val pageFooterView = binding.pageFooterLayout.parent as? View
        val insets = if (isPageFlipEnabled()) {
            TxtContentInsetsPx(
                getTopInsetPx(),
                getBottomInsetPx()
            )
        } else {
            TxtContentInsetsPx(
                measureViewHeight(binding.pageHeaderLayout),
                measureViewHeight(pageFooterView)
            )
        }
        if (!isPageFlipEnabled() && insets.top == 0 && insets.bottom == 0) {
            return
        }
        applyContentInsets(insets, force = true)
    }

    private fun applyContentInsets(insets: TxtContentInsetsPx, force: Boolean) {
        // Unless forced, insets equal by == to the last sent ones are skipped, so repeated layout
        // passes do not resend them.
        if (!force && contentInsets == insets) return
        contentInsets = insets
        navigator.setContentInsets(insets)
    }

    private fun measureViewHeight(v: View?): Int {
        // Invisible or gone views count as 0. Taking the larger of height and measuredHeight
        // counts a view measured but not yet laid out, e.g. height 0 and measuredHeight 96 give
        // 96.
        if (v == null || v.visibility != View.VISIBLE) return 0
        return maxOf(v.height, v.measuredHeight)
    }

    companion object {
        private const val TAG = "VisualReaderFragment"
        /**
         * Used both to add the navigator and to find it again after restoration, so both uses must
         * share this value.
         */
        private const val TAG_NAVIGATOR = "navigator"
    }
}
