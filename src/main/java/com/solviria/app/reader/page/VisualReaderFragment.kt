package com.solviria.app.reader.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isInvisible
import androidx.lifecycle.lifecycleScope
import app.log.ReaderLogger
import app.model.ReaderTheme
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.image.source.TextSupplier
import com.solviria.app.core.model.Result
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.resource.R as ResR
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.uistate.TimerUiState
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.tts.createHighlightDecoration
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.reader.translation.TranslationSettingsActivity
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.LoopPlaybackDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.TimerDialog
import com.solviria.app.reader.widget.TtsDisplaySettingsActivity
import com.solviria.app.reader.widget.TtsBottomMenu
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.reader.widget.aiconversation.AiConversationDialog
import feature.emotion.EmotionEnhancementState
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Base of the reader fragments that draw a publication (EPUB, PDF, TXT, web book). It holds what
 * they share: page counters, the jump and navigation entry points used by the collectors, the
 * read-aloud hook and the hooks a format fills in (selection, chapters, progress labels, colours).
 * The navigator is either the `navigator` property (Readium fragments) or [navigator] the
 * function (the native web-book navigator), each defined by the other by default.
 */
abstract class VisualReaderFragment : BaseReaderFragment(), CatalogueDialog.Listener {

    /** The view model under the names the reader code uses. */
    val readerViewModel: ReaderViewModel get() = viewModel

    fun readerViewModel(): ReaderViewModel = viewModel

    fun viewModel(): ReaderViewModel = viewModel

    override val navigator: Navigator get() = navigator()

    /** The navigator; a fragment overrides either this or the `navigator` property. */
    open fun navigator(): Navigator =
        throw IllegalStateException("${javaClass.simpleName} has no navigator")

    /** True until the fragment's view has been laid out once; page counters wait for it. */
    var isFirstLayout: Boolean = true

    /** True while a jump target is being shown; cleared before each new jump is handed over. */
    var isDisplayFlag: Boolean = false

    /** Index of the page the reader shows, 0 before the first page. */
    var currentIndex: Int = 0

    /** Page number last shown in the bottom menu. */
    var pageIndex: Int = 0

    /** The "more" menu while it is open. */
    var moreMenuDialog: ReaderMoreMenuDialog? = null

    /** The search bar under the page and the search dialog. */
    var searchUiModule: SearchUiModule? = null

    /** The view the entry guide animates in and out with the menu. */
    val guideHelper: View get() = binding.readerTopMenu

    private var ttsViewModel: TtsViewModel? = null

    /** The read-aloud bar's panels, made on their first tap: playback settings (speed, loop) and the voice list. */
    private var speedPopup: TtsSpeedPopupWindow? = null
    private var voicePopup: VoiceSelectPopupWindow? = null

    /** The voice list's multi-role screen hands its chosen plan back to the voice list. */
    private val multiRoleConfigLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { voicePopup?.onMultiRoleConfigResult(it.resultCode, it.data) }

    /** The speed panel's display-settings screen hands the saved read-aloud display settings back to the reader. */
    private val ttsDisplaySettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { TtsDisplaySettingsActivity.getUiStateResult(it.data)?.let(viewModel::setTtsDisplaySettings) }

    /** The reader layout inflated by the base in onCreate; formats add their navigator into it. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.doOnLayout { isFirstLayout = false }
        // A book opened to be listened to (autoStartTts) starts reading aloud at the first page shown, once the book's stored mode is restored.
        viewLifecycleOwner.lifecycleScope.launch { navigator.currentLocator.drop(1).combine(viewModel.ttsReadyState.filter { it }) { locator, _ -> locator }.collect(LocatorCollector(this@VisualReaderFragment, this)) }
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            onInsetsChanged()
            insets
        }
        searchUiModule = SearchUiModule(this, binding, viewModel, isNightMode())
        // The picked search hit is marked on its page (the search's locators, emptied when the search is left, which clears the mark).
        viewModel.searchSubViewModel.locatorsLiveData.observe(viewLifecycleOwner) { locators ->
            val decorations = Ref.ObjectRef<List<Decoration>>().apply { element = locators.map { Decoration("search_content", it, Decoration.Style.Highlight(ContextCompat.getColor(requireContext(), R.color.reader_color_search_highlight))) } }
            (navigator as? DecorableNavigator)?.let { viewLifecycleOwner.lifecycleScope.launch { SearchDecorationApplier(it, decorations).apply() } }
        }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.searchflowUiState.dropWhile { !it }.collect { searchUiModule?.setExpanded(it) } }
        with(binding.readerTopMenu) {
            setOnBackClickListener { activity?.finish() }
            setOnPlayClickListener { showCatalogueDialog() }
            setOnSettingClickListener { showSettingDialog() }
            setOnMoreClickListener { showMoreMenuDialog() }
            setOnTranslateClickListener { viewLifecycleOwner.lifecycleScope.launch { toggleBookTranslation() } }
        }
        // The bottom bar's chapter views (prevChapterTv is bound as progressText, nextChapterTv as durationView).
        binding.ttsBottomMenu.setOnSkipClickAction { onPreArrowClick() }.setOnPreviousClickAction { onNextArrowClick() }
            // Play or pause (play resumes the session, else starts from the page shown), the sentence before and after, the panels, the slider.
            .setOnPlayPauseAction { playing -> viewModel.trackPlayButtonClick(); if (playing) viewModel.ttsViewModel?.pause() else lifecycleScope.launch { firstVisibleFullySentenceLocator()?.let { viewModel.ttsViewModel?.requestPlayback(TtsViewModel.PlaybackStart.ResumeOrStart(it)) } } }
            .setOnPreviousClickListener { viewModel.ttsViewModel?.previous() }.setOnNextClickListener { viewModel.ttsViewModel?.skipToNext() }
            .setOnSpeedClickListener { anchor -> (speedPopup ?: TtsSpeedPopupWindow(requireActivity(), viewModel, lifecycle, binding.root as ViewGroup, onLoopPlaybackClick = { LoopPlaybackDialog.newInstance().show(childFragmentManager, "loop_playback") }, onDisplaySettingsClick = { showTtsDisplaySettings() }).also { speedPopup = it }).show(anchor) }
            .setOnVoiceClickListener { anchor -> (voicePopup ?: VoiceSelectPopupWindow(requireActivity(), viewModel, lifecycle, binding.root as ViewGroup, multiRoleConfigLauncher).also { voicePopup = it }).show(anchor) }
            .setOnProgressListener(object : TtsBottomMenu.SeekListener {
                override fun onSeekStart(progress: Int) = onProgressSliderStart()
                override fun onSeekStop(progress: Int) = onProgressSliderStop(progress)
                override fun onSeekProgress(progress: Int, forceShowToast: Boolean, fromUser: Boolean) {}
            })
        viewLifecycleOwner.lifecycleScope.launch { viewModel.ttsViewModel?.playbackState?.collect { binding.ttsBottomMenu.setPlaying(it) } }
        // The speed panel's timer card asks for the timer sheet the more menu's Timer opens.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.ttsViewModel?.timerManager?.timerSettingsRequests?.collect { TimerDialog.newInstance().show(childFragmentManager, "timer") } }
        // The page follows the spoken sentence (a format that is a ReaderNavigator binds the sync); once the user turns away, the position
        // toast shows, and its tap goes back. The sentence is marked in the display settings' style.
        (this as? ReaderNavigator)?.let { viewModel.listenReadSyncManager.bind(viewLifecycleOwner, it) }
        initListenReadSync(viewLifecycleOwner.lifecycleScope)
        binding.progressionToast.setOnClickListener { viewLifecycleOwner.lifecycleScope.launch { syncListenReadPosition() } }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.ttsViewModel?.utteranceHighlight?.filterNotNull()?.combine(viewModel.ttsDisplaySettingsFlow.map { DisplayStylesTransform(usesNativeNavigator(), this@VisualReaderFragment)(it, isNightMode()) }, LocatorStateCombiner()::invoke)?.collect { (locator, state, style) ->
                viewModel.listenReadSyncManager.onTtsLocatorUpdated(locator)
                (navigator as? DecorableNavigator)?.applyDecorations(listOfNotNull(createHighlightDecoration(locator, state, style, token = false, nativeReader = usesNativeNavigator())), "tts_utterance")
            }
        }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.ttsViewModel?.preferencesViewModel?.preferencesFlow?.collect { binding.ttsBottomMenu.setSpeed(it.speed) } }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.currentLocatorFlow.filterNotNull().collect { val max = maxProgressValue(); binding.ttsBottomMenu.setMaxPageSize(max).setSeekBarProgress(progressValueFor(it, max)) } }
        // The reading-mode button: shown while the system can speak, its icon the other mode; a tap switches the mode, which the bar follows (ReadingModeObserver).
        viewLifecycleOwner.lifecycleScope.launch { ReadingModeObserver(this@VisualReaderFragment)(this) }
        // The page's chapter header shows the chapter's title; the top and bottom bars follow the menu state (a tap in the page's middle toggles it).
        viewLifecycleOwner.lifecycleScope.launch { TitleObserver(this@VisualReaderFragment)(this) }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.pageTopBarVisible.collect { binding.topContainer.isInvisible = !it; binding.bottomContainer.isInvisible = !it } }
        // Readium's navigators hand taps to their input listeners: edge taps turn pages, a middle tap toggles the menus (the native engine's page does both itself).
        if (!usesNativeNavigator()) (navigator as? OverflowableNavigator)?.let { it.addInputListener(CustomDirectionalNavigationAdapter(it, viewModel, onNoAction = { viewModel.toggleMenu() })) }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.getReadingModeBtnUiState().collect { state ->
                binding.readingModeIv.visibility = if (state.isVisible) View.VISIBLE else View.GONE
                state.iconResId?.let { binding.readingModeIv.setImageResource(it) }
                binding.readingModeIv.setOnClickListener { state.onClick?.invoke {} }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.emotionEnhancementState.collect(MoreMenuStateApplier(this@VisualReaderFragment)) }
        viewModel.aiQaRequests.observe(viewLifecycleOwner) { event ->
            if (event.getContentIfNotHandled() == true) AiConversationDialog.create().show(childFragmentManager, "ai_conversation_dialog")
        }
    }

    /** The translate button: whole-book translation on, or off when it is on; the book's config keeps the state. */
    private suspend fun toggleBookTranslation() {
        val config = viewModel.loadTranslationConfig()
        val enabled = if (config.enabled) { onStopBookTranslation(); false } else onStartBookTranslation(config)
        if (enabled != config.enabled) saveTranslationConfig(config.copy(enabled = enabled))
    }

    /** Contents and bookmarks of the book; this fragment takes the picked entry. */
    open fun showCatalogueDialog() {
        CatalogueDialog.newInstance(viewModel.getTableOfContents(navigator as VisualNavigator), this, viewModel.currentLinkFlow.value)
            .show(childFragmentManager, CatalogueDialog.TAG)
    }

    override fun onLinkSelected(link: Link?) {
        link ?: return
        viewModel.setJumpTriggerSource(JumpTriggerSource.CATALOG)
        navigator.go(link, false)
    }

    override fun onBookmarkSelected(bookmark: ReaderBookmark) {
        lifecycleScope.launch { BookmarkClickJump(this@VisualReaderFragment, bookmark).invoke() }
    }

    /** The "more" menu: search, bookmark, notes, timer, share, rename, delete, the book's translation settings. */
    open fun showMoreMenuDialog() {
        val info = viewModel.resolveBookDisplayInfo()
        moreMenuDialog = ReaderMoreMenuDialog().apply {
            setBookTitle(info.bookName)
            setBookCoverUrl(info.coverUrl)
            chapterTitleProperty = info.author
            setBookmarkState(viewModel.findBookmarksAt(null).isNotEmpty())
            setPageTotal(viewModel.getHighlightCount())
            renameCallback = { askBookInfo(ResR.string.str_title, info.bookName) { title -> askBookInfo(ResR.string.str_author, info.author) { author -> this@VisualReaderFragment.lifecycleScope.launch { renameBook(viewModel.getCurrentBookId(), title, author) } } } }
            deleteCallback = { confirmDeleteBook() }
            searchCallback = { searchUiModule?.showSearchContentDialog() }
            notesCallback = { handleClickTopMenuNoteListBtn() }
            bookmarkCallback = { this@VisualReaderFragment.lifecycleScope.launch { viewModel.toggleCurrentBookmark(getHighlightInjector()); onBookmarkActionCompleted() } }
            timerCallback = { TimerDialog.newInstance().show(this@VisualReaderFragment.childFragmentManager, "timer") }
            shareCallback = { viewModel.handleClickTopMenuShareBtn() }
            translationSettingsCallback = { showTranslationSettings() }
            updateEmotionEnhancementState(viewModel.emotionEnhancementState.value)
            // The switch of an enabled row turns emotion enhancement on or off; a disabled row tells why.
            emotionEnhancementCallback = { state ->
                if (state is EmotionEnhancementState.Enabled) viewModel.ttsViewModel?.onEmotionEnhancementChanged(!state.isEmotionEnhancementEnabled)
                else if (state is EmotionEnhancementState.Disabled) ToastUtils.showShort(com.solviria.app.resource.R.string.str_emotion_enhancement_chinese_fiction_only)
            }
        }.also { it.show(childFragmentManager, "moreMenu") }
    }

    /** One step of the more menu's rename (the title, then the author): the input dialog, holding the current value. */
    private fun askBookInfo(label: Int, value: String, onConfirm: (String) -> Unit) {
        val input = TextSupplier()
        viewModel.postDialog(DialogUiState.ShowEditDialogUiState(title = TextStyle.primaryStyle.copy(text = TextSpec.FromResource(label)),
            defaultEditText = TextSpec.FromString(value), inputTextHandle = input,
            positiveBtnUiState = ButtonState.primary.copy(text = TextSpec.FromResource(ResR.string.str_confirm), onClick = { onConfirm(input.getText()) }),
            negativeBtnUiState = ButtonState.secondary.copy(text = TextSpec.FromResource(ResR.string.str_cancel))))
    }

    /** The more menu's delete asks as the library's delete does; the book then leaves the shelf and the reader closes. */
    private fun confirmDeleteBook() = viewModel.postDialog(DialogUiState.ShowDialogUiState(title = TextStyle.primaryStyle.copy(text = TextSpec.FromResource(ResR.string.str_delete)),
        positiveBtnUiState = ButtonState.primary.copy(text = TextSpec.FromResource(ResR.string.str_delete), onClick = {
            lifecycleScope.launch {
                if (Reader.getMediaController()?.bookRepository?.deleteBooks(listOf(viewModel.getCurrentBookId())) is Result.Success) activity?.finish()
                else viewModel.showToastResource(ResR.string.str_delete_books_failed)
            }
        }),
        negativeBtnUiState = ButtonState.secondary.copy(text = TextSpec.FromResource(ResR.string.str_cancel))))

    /** The book's own translation settings (target language, display mode). */
    private fun showTranslationSettings() =
        startActivity(TranslationSettingsActivity.createIntent(requireContext(), viewModel.getCurrentBookId(), viewModel.getBookLanguageCode(), isNightMode()))

    /** The read-aloud display settings (follow, highlight colour, glow, paragraph marker), opened on the reader's current ones. */
    private fun showTtsDisplaySettings() =
        ttsDisplaySettingsLauncher.launch(TtsDisplaySettingsActivity.createIntent(requireContext(), TtsDisplaySettingsActivity.Params(viewModel.getBookLanguageCode(), viewModel.ttsDisplaySettingsFlow.value, usesNativeNavigator(), readerNightMode = isNightMode())))

    // --- navigation -------------------------------------------------------------------------

    /** Whether a locator may be saved as the reading position. */
    open fun mayPersistProgress(locator: Locator): Boolean = true

    fun canNavigateTo(locator: Locator): Boolean = mayPersistProgress(locator)

    /** Goes to [locator]; [fromUser] jumps are the ones a "jump back" prompt may undo. */
    open fun navigateTo(locator: Locator, animated: Boolean, fromUser: Boolean): Boolean {
        ReaderLogger.debug(LOG_TAG, "navigateTo fromUser=$fromUser")
        return navigator.go(locator, animated)
    }

    fun navigateToLocator(locator: Locator, animated: Boolean): Boolean = navigateTo(locator, animated, true)

    fun jumpToLocator(locator: Locator, animated: Boolean = false): Boolean = navigateTo(locator, animated, true)

    /** Handles a jump target sent by the view model. */
    open fun onLocatorChanged(locator: Locator) {
        isDisplayFlag = true
        navigateTo(locator, false, false)
    }

    /** Follows a new reading position: remembers its page index. */
    open fun moveToLocator(locator: Locator) {
        currentIndex = pageIndexOf(locator, currentIndex)
    }

    /** 1-based page number of the current position, 0 when unknown. */
    open fun currentPageNumber(): Int = navigator.currentLocator.value.locations.position ?: 0

    /** Page index of [locator], or [fallback] when it carries no position. */
    open fun pageIndexOf(locator: Locator, fallback: Int): Int = locator.locations.position ?: fallback

    suspend fun firstVisibleFullySentenceLocator(): Locator? =
        (navigator as? VisualNavigator)?.firstVisibleFullySentenceLocator() ?: navigator.currentLocator.value

    open fun goToPreviousChapter() {}

    open fun goToNextChapter() {}

    open fun onNextArrowClick() = goToNextChapter()

    open fun onPreArrowClick() = goToPreviousChapter()

    // --- read aloud -------------------------------------------------------------------------

    /** Receives the TTS view model once the session is ready. */
    open fun setupTts(tts: TtsViewModel) {
        ttsViewModel = tts
    }

    /** Starts reading aloud from the first sentence visible on the page. */
    fun playFromCurrentPage() {
        viewModel.playFromTargetLocator(navigator.currentLocator.value)
    }

    /** Leaves listening mode: playback stops, the saved TTS position stays. */
    open fun resetTtsSession() {
        viewModel.stopTtsPlayback(false)
    }

    open fun updateTimerState(state: TimerUiState) {}

    // --- menu, bookmarks, toasts ------------------------------------------------------------

    open fun isPopupShowing(): Boolean = moreMenuDialog?.isVisible == true

    open fun onBookmarkStateChanged() {}

    open fun refreshBookmarkUi() = onBookmarkStateChanged()

    open fun onBookmarkActionCompleted() = refreshBookmarkUi()

    /** The position toast shows where read-aloud is (chapter, progression) while the page shown is away from it. */
    open fun setToastVisible(visible: Boolean) {
        val spoken = viewModel.ttsViewModel?.utteranceHighlight?.value
        if (visible && spoken != null) binding.progressionToast.show(spoken.locations.totalProgression ?: 0.0, spoken.title) else binding.progressionToast.hideNow()
    }

    /** Volume-key page turns on or off. */
    open fun onVolumeKeyTurnChanged(enabled: Boolean) {}

    open fun canShowMenu(): Boolean = true

    open fun onMenuShown() {}

    open fun reportMenuShown() = onMenuShown()

    open fun showSettingDialog() {}

    open fun onTopMenuNoteListClick() {}

    open fun handleClickTopMenuNoteListBtn() = onTopMenuNoteListClick()

    // --- selection --------------------------------------------------------------------------

    open fun clearNavigatorSelection() {}

    open fun hideSelection() = clearNavigatorSelection()

    open fun dismissSelection() = clearNavigatorSelection()

    /** Ask AI from the selection menu: the selection UI goes away and the AI conversation opens on the selection. */
    fun handleSelectionMenuAction(data: SelectionOperateData, hideSelectionUi: () -> Unit) {
        hideSelectionUi()
        lifecycleScope.launch { AiConversationDialogLauncher(this@VisualReaderFragment, data).invoke() }
    }

    /** True while a text selection and its menu are on screen; the reader menus stay closed meanwhile. */
    var isSelectionUiShowing: Boolean = false
        private set

    fun showSelectionUiBase() {
        isSelectionUiShowing = true
        readerViewModel.setMenuExpand(false)
    }

    fun hideSelectionUiBase() {
        isSelectionUiShowing = false
    }

    fun notifyTextSelectionMenuShown() = showSelectionUiBase()

    fun notifyTextSelectionMenuHidden() = hideSelectionUiBase()

    /** Paged mode (turning pages) unless the reader scrolls. */
    open fun isPageFlipEnabled(): Boolean = !readerViewModel.isScrollMode()

    /** In paged mode the page keeps clear of the header line above and the footer line below. */
    fun getTopInsetPx(): Int = binding.pageHeaderLayout.height

    fun getBottomInsetPx(): Int = binding.pageFooterLayout.height

    /** A page change after a jump ends the jump display (see isDisplayFlag). */
    fun restoreLocatorIfPending(locator: Locator) {
        if (!isDisplayFlag) return
        isDisplayFlag = false
        ReaderLogger.debug(LOG_TAG, "jump target shown: ${locator.href}")
    }

    /** Page keys turn pages (volume down / page down forward, volume up / page up back); other keys are not handled. */
    open fun handleKeyEvent(event: android.view.KeyEvent): Boolean {
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
        val overflowable = navigator as? org.readium.r2.navigator.OverflowableNavigator ?: return false
        return when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_VOLUME_DOWN, android.view.KeyEvent.KEYCODE_PAGE_DOWN -> overflowable.goForward()
            android.view.KeyEvent.KEYCODE_VOLUME_UP, android.view.KeyEvent.KEYCODE_PAGE_UP -> overflowable.goBackward()
            else -> false
        }
    }

    /** A newly selected page updates the progress shown. */
    open fun handlePageSelected() = updateProgressDisplay()

    // --- format hooks -----------------------------------------------------------------------

    /** CFI resolver for highlights of this format; null when the format has none. */
    open fun getHighlightInjector(): HighlightInjector? = readerInjector()

    open fun readerInjector(): ReaderInjector? = null

    open fun isReflowableContent(): Boolean = false

    open fun isEpubBook(): Boolean = false

    open fun usesNativeNavigator(): Boolean = false

    open fun usesLegacyPagination(): Boolean = true

    open fun updateProgressDisplay() {}

    open fun onResumeNavigator() {}

    open fun onScreenLockChanged(locked: Boolean) {}

    open fun onPageFlipChanged(enabled: Boolean) {}

    open fun onInsetsChanged() {}

    open fun onImmersiveModeChanged(enabled: Boolean) {}

    open fun onNightModeChanged(isNight: Boolean) {}

    open fun applyColorMode(colorMode: ReaderTheme) = applyBackgroundColor(colorMode)

    /**
     * A colour mode picked in the settings: saved as the day or night colour mode now shown, and
     * painted (the native engine repaints its pages through onColorModeRestored).
     */
    open fun applyBackgroundColor(colorMode: ReaderTheme) {
        lifecycleScope.launch { viewModel.saveColorMode(colorMode, isNightMode()) }
        if (usesNativeNavigator()) onColorModeRestored(colorMode)
        else binding.pageRenderLayout.setBackgroundColor(androidx.core.content.res.ResourcesCompat.getColor(resources, colorMode.colorRes, null))
    }

    /** The colour mode read back from the preferences when the reading background is restored. */
    open fun onColorModeRestored(colorMode: ReaderTheme) = applyColorMode(colorMode)

    /** Header and footer text (time, battery) follow the reading background's text colour. */
    open fun onHeaderFooterTextColorChanged(textColor: Int) = applyTextColor(textColor)

    // --- system bars ------------------------------------------------------------------------

    /** System bar insets, once the window has handed them to the view (edge-to-edge). */
    private var systemBarInsets: androidx.core.graphics.Insets? = null

    fun hasSystemBarInsets(): Boolean = systemBarInsets != null

    fun topInsetPx(): Int = systemBarInsets?.top ?: 0

    fun bottomInsetPx(): Int = systemBarInsets?.bottom ?: 0

    /** Status bar height: from the window insets, else the platform dimension. */
    fun statusBarHeightPx(): Int {
        view?.let { ViewCompat.getRootWindowInsets(it) }?.getInsets(WindowInsetsCompat.Type.statusBars())?.let { return it.top }
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun isNightMode(): Boolean =
        (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /** Light or dark status-bar icons for a [isDarkBackground] page; [synchronizeChrome] does the navigation bar too. */
    fun updateSystemBars(isDarkBackground: Boolean, synchronizeChrome: Boolean = false) {
        val window = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDarkBackground
        if (synchronizeChrome) controller.isAppearanceLightNavigationBars = !isDarkBackground
    }

    /** System bars for a colour mode's page; [animate] is accepted for callers that fade (no fade here). */
    fun applySystemChrome(isNight: Boolean, colorMode: ReaderTheme, animate: Boolean) =
        updateSystemBars(isNight || colorMode.isNight, synchronizeChrome = true)

    open fun onTranslationConfigChanged(config: TranslationConfig) {}

    /** Starts translating the book; false when it can't start. */
    open suspend fun onStartBookTranslation(config: TranslationConfig): Boolean = false

    open fun onStopBookTranslation() {}

    // --- progress slider --------------------------------------------------------------------

    open fun onProgressSliderStart() {}

    /** Slider released at [progress] (0..[maxProgressValue]). */
    open fun onProgressSliderStop(progress: Int) {}

    open fun observePageCountUpdates(onChange: () -> Unit) {}

    open suspend fun maxProgressValue(): Int = 100

    open fun progressValueFor(locator: Locator, max: Int): Int =
        ((locator.locations.totalProgression ?: 0.0) * max).toInt().coerceIn(0, max)

    open suspend fun updateProgressLabel(locator: Locator) {}

    open suspend fun chapterTitleForProgress(progress: Int): String = ""

    open suspend fun pageLabelsForProgress(progress: Int): Pair<String, String> = Pair("-", "-")

    private companion object {
        const val LOG_TAG = "VisualReaderFragment"
    }
}
