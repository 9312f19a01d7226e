/*
 * Hosts a Readium EpubNavigatorFragment as a child fragment and connects it to the reader view
 * model. It sets served assets, font families and underline/note decoration templates, turns text
 * selections and tapped decorations into a selection menu, and opens or closes note dialogs on
 * one-shot LiveData events. Setup order matters: onCreate sets the child fragment factory before
 * super.onCreate, onCreateView adds the navigator and assigns navigator, and onViewCreated binds
 * preferences and starts observing. Layout listeners on the header and footer keep the navigator's
 * content insets matched to the visible bars, and lastContentInsets suppresses repeated identical
 * updates.
 */
package com.solviria.app.reader.page

import reader.session.EpubReaderState
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.commitNow
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.utils.MainThreadUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.LITERATA
import com.solviria.app.reader.page.note.ReaderSelectionMenuController
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.TIMES_NEW_ROMAN
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.widget.EditNoteDialog
import com.solviria.app.reader.widget.SettingDialogText
import com.solviria.app.reader.widget.note.NoteListActivity
import com.solviria.app.reader.widget.note.SingleNoteDialog
import app.reader.highlight.Highlight
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import org.json.JSONObject
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import org.readium.r2.navigator.epub.css.Color
import org.readium.r2.navigator.epub.css.FontStyle
import org.readium.r2.navigator.epub.css.MutableFontFaceDeclaration
import org.readium.r2.navigator.epub.css.MutableFontFamilyDeclaration
import org.readium.r2.navigator.epub.css.RsProperties
import org.readium.r2.navigator.html.HtmlDecorationTemplate
import org.readium.r2.navigator.html.HtmlDecorationTemplates
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import selection.EnhancedSelectionData
import selection.SelectionListener
import app.model.ReaderTheme
import app.event.ClickEvent
import app.event.ShowEvent

/**
 * Receives pagination callbacks from the navigator, since initNavigator passes this as
 * paginationListener. onDecorationActivated handles taps on underline and note decorations.
 */
class EpubReaderFragment : VisualReaderFragment(), EpubNavigatorFragment.PaginationListener, org.readium.r2.navigator.DecorableNavigator.Listener {

    /**
     * Static helpers that take the fragment as t. The instance's lambdas, observers and dialog
     * callbacks call through them rather than holding the logic themselves.
     */
    companion object {
        @JvmStatic
        private fun showSelectionMenuForData(t: EpubReaderFragment, data: SelectionOperateData) = t.showSelectionMenu(data)

        @JvmStatic
        private fun refreshInsetsOnLayout(t: EpubReaderFragment) = t.refreshContentInsets()

        @JvmStatic
        private fun onSelectionCleared(t: EpubReaderFragment, event: Event<Unit>) {
            // A handled event yields null here, so delivering the same event again to a new
            // observer leaves the menu alone.
            if (event.getContentIfNotHandled() != null) {
                t.dismissSelectionMenu()
            }
        }

        @JvmStatic
        private fun onEditNoteEvent(t: EpubReaderFragment, event: Event<ShowEditNoteDialogUiState>) {
            // getContentIfNotHandled marks the event handled. A new view lifecycle re-observing
            // the LiveData therefore does not show the dialog again. The
            // "addNoteDialog" tag check in showEditNoteDialog keeps it from appearing twice.
            event.getContentIfNotHandled()?.let { state ->
                if (state.show) {
                    val quote = state.quote
                    // A null or empty quote logs and returns from the whole method, so no dialog
                    // is shown and an open one is not dismissed. A missing submit action below
                    // behaves the same way.
                    if (quote.isNullOrEmpty()) {
                        ReaderLogger.error(TAG, "showEditNoteDialogEvent: quote is null or empty")
                        return
                    }
                    val actionAfterClickSubmitBtn = state.actionAfterClickSubmitBtn
                    if (actionAfterClickSubmitBtn == null) {
                        ReaderLogger.error(TAG, "showEditNoteDialogEvent: action is null")
                        return
                    }
                    t.showEditNoteDialog(
                        state.noteText,
                        quote,
                        state.chapterTitle,
                        state.pagePosition,
                        actionAfterClickSubmitBtn,
                    )
                } else {
                    // A show flag of false closes the edit dialog. editNoteDialog is cleared later
                    // by the dialog's dismiss callback, onEditNoteDismissed.
                    t.dismissEditNoteDialog()
                }
            }
        }

        @JvmStatic
        private fun onSingleNoteEvent(t: EpubReaderFragment, event: Event<ShowSingleNoteDialogUiState>) {
            event.getContentIfNotHandled()?.let {
                if (it.show) {
                    // With show true but no highlight, nothing happens and any open single-note
                    // dialog stays up.
                    it.highlight?.let { highlight ->
                        t.showSingleNoteDialog(highlight)
                    }
                } else {
                    t.dismissSingleNoteDialog()
                }
            }
        }

        @JvmStatic
        private fun onNoteListEvent(t: EpubReaderFragment, event: Event<Boolean>) {
            event.getContentIfNotHandled()?.let {
                // A true value from addBookmarkEnabledLive launches NoteListActivity. False goes
                // to dismissNoteListDialog, which only logs.
                if (it) {
                    t.showNoteListDialog()
                } else {
                    t.dismissNoteListDialog()
                }
            }
        }

        @JvmStatic
        private fun onNavigateEvent(t: EpubReaderFragment, event: Event<JumpLocatorUiState>) {
            event.getContentIfNotHandled()?.let {
                // Forwards the locator and the animated flag from the state to jumpToLocator.
                t.jumpToLocator(it.locator, it.animated)
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun configureNavigator(t: EpubReaderFragment, configuration: EpubNavigatorFragment.Configuration) {
            with(configuration) {
                // Inset padding inside the navigator is turned off. This fragment supplies the
                // insets itself through applyContentInsets.
                shouldApplyInsetsPadding = false
                // Templates come from getPageDecorations, so underline and note decorations render
                // as solid or dashed bottom borders.
                decorationTemplates = t.getPageDecorations()
                readiumCssRsProperties = RsProperties(
                    linkColor = Color.Hex("#0000EE"),
                )
                // Regex patterns for asset paths the navigator may serve to the web content. The
                // font sources declared below resolve under fonts/ and reader_fonts/, which these
                // patterns cover.
                servedAssets = listOf(
                    "fonts/.*",
                    "reader_fonts/.*",
                    "background/.*",
                    "annotation-icon.svg",
                )

                ReaderLogger.debug(TAG, "预设字体：" + t.readerViewModel().availableFonts.toString())
                // Each available reader font is recorded in fontFamilies and declared as a family
                // with one face. The face's source is reader_fonts/ plus its relative path, so a
                // fontRelativePath of "a/b.ttf" becomes reader_fonts/a/b.ttf.
                t.readerViewModel().availableFonts.forEach { readerFont ->
                    t.fontFamilies.add(readerFont.fontFamily)
                    addFontFamilyDeclaration(FontFamily(readerFont.fontFamily)) {
                        addReaderFontFamily(readerFont, this)
                    }
                }
                // Times New Roman and Literata are each declared with a regular and an italic
                // face, so italic text uses the italic file rather than a slanted regular face.
                addFontFamilyDeclaration(FontFamily.TIMES_NEW_ROMAN) {
                    addTimesFontFamily(this)
                }
                addFontFamilyDeclaration(FontFamily.LITERATA) {
                    addLiterataFontFamily(this)
                }
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addReaderFontFamily(readerFont: ReaderFont, declaration: MutableFontFamilyDeclaration) {
            with(declaration) {
                // A reader font gets a single face with no style or weight set, unlike the Times
                // and Literata faces.
                addFontFace { addReaderFontFace(readerFont, this) }
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addReaderFontFace(readerFont: ReaderFont, face: MutableFontFaceDeclaration) {
            with(face) {
                addSource("reader_fonts/${readerFont.fontRelativePath}")
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addTimesFontFamily(declaration: MutableFontFamilyDeclaration) {
            with(declaration) {
                addFontFace { addTimesRegularFace(this) }
                addFontFace { addTimesItalicFace(this) }
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addTimesRegularFace(face: MutableFontFaceDeclaration) {
            with(face) {
                addSource("fonts/times_new_roman.ttf")
                setFontStyle(FontStyle.NORMAL)
                // The weight range lets this one face serve CSS weights from 200 through 900
                // instead of needing a file per weight.
                setFontWeight(200..900)
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addTimesItalicFace(face: MutableFontFaceDeclaration) {
            with(face) {
                addSource("fonts/timesi.ttf")
                setFontStyle(FontStyle.ITALIC)
                setFontWeight(200..900)
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addLiterataFontFamily(declaration: MutableFontFamilyDeclaration) {
            with(declaration) {
                addFontFace { addLiterataRegularFace(this) }
                addFontFace { addLiterataItalicFace(this) }
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addLiterataRegularFace(face: MutableFontFaceDeclaration) {
            with(face) {
                addSource("fonts/Literata-VariableFont_opsz,wght.ttf")
                setFontStyle(FontStyle.NORMAL)
                setFontWeight(200..900)
            }
        }

        @OptIn(ExperimentalReadiumApi::class)
        @JvmStatic
        private fun addLiterataItalicFace(face: MutableFontFaceDeclaration) {
            with(face) {
                addSource("fonts/Literata-Italic-VariableFont_opsz,wght.ttf")
                setFontStyle(FontStyle.ITALIC)
                setFontWeight(200..900)
            }
        }

        @JvmStatic
        private fun onNoteListResult(t: EpubReaderFragment, result: ActivityResult) {
            // Only a RESULT_OK result is acted on. A cancelled note list returns without
            // navigating.
            if (result.resultCode != Activity.RESULT_OK) return
            // A missing intent or extra becomes an empty string, and the blank check then returns
            // early.
            val jsonString = result.data?.getStringExtra("extra_jump_locator_json").orEmpty()
            if (jsonString.isBlank()) return
            // Malformed JSON throws inside runCatching and is logged. A parse that yields null is
            // ignored, so only a parsed locator reaches readerViewModel().jumpToLocator.
            runCatching { Locator.fromJSON(JSONObject(jsonString)) }
                .onSuccess { locator ->
                    if (locator != null) {
                        t.readerViewModel().jumpToLocator(locator)
                    }
                }
                .onFailure { throwable ->
                    ReaderLogger.error(TAG, "parse note list jump locator failed", throwable)
                }
        }

        @JvmStatic
        private fun reportFirstContentFrame() = OpenPerfTracker.markFirstStage("first_content_frame")

        @JvmStatic
        private fun refreshContentInsetsDeferred(t: EpubReaderFragment) = t.forceRefreshContentInsets()

        @JvmStatic
        private fun onUnderlineAction(t: EpubReaderFragment, selectionData: SelectionOperateData, hideSelectionUi: () -> Unit) {
            ReaderLogger.debug(TAG, "onUnderline")
            // The underline is applied only inside runIfLoggedIn. The selection UI is hidden and
            // the analytics event sent right away, whatever that block does.
            t.readerViewModel().runIfLoggedIn(t.requireActivity()) {
                underlineSelection(t, selectionData)
            }
            hideSelectionUi()
            Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_Highlight"))
        }

        @JvmStatic
        private fun underlineSelection(t: EpubReaderFragment, selectionData: SelectionOperateData) {
            // textLocatorResolver lets the view model turn CFIs into text and locators through the
            // navigator.
            t.readerViewModel().handleClickAddUnderline(selectionData, t.textLocatorResolver)
        }

        @JvmStatic
        private fun onCancelUnderlineAction(t: EpubReaderFragment, selectionData: SelectionOperateData, hideSelectionUi: () -> Unit) {
            ReaderLogger.debug(TAG, "onCancelUnderline")
            // Follows the same order as onUnderlineAction and sends the same
            // ReaderBubble_Click_Highlight event.
            t.readerViewModel().runIfLoggedIn(t.requireActivity()) {
                cancelUnderlineSelection(t, selectionData)
            }
            hideSelectionUi()
            Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_Highlight"))
        }

        @JvmStatic
        private fun cancelUnderlineSelection(t: EpubReaderFragment, selectionData: SelectionOperateData) {
            t.readerViewModel().handleClickCancelUnderline(selectionData)
        }

        @JvmStatic
        private fun onAddNoteAction(t: EpubReaderFragment, selectionData: SelectionOperateData) {
            ReaderLogger.debug(TAG, "onAddNote")
            // Unlike the underline actions, this leaves the selection UI up. onEditNoteSubmitted
            // hides it after an edit-note dialog is submitted.
            t.readerViewModel().runIfLoggedIn(t.requireActivity()) {
                addNoteForSelection(t, selectionData)
            }
            Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_AddNote"))
        }

        @JvmStatic
        private fun addNoteForSelection(t: EpubReaderFragment, selectionData: SelectionOperateData) {
            t.readerViewModel().handleClickAddOrModifyNoteMenu(selectionData, t.textLocatorResolver)
        }

        @JvmStatic
        private fun onModifyNoteAction(t: EpubReaderFragment, selectionData: SelectionOperateData) {
            ReaderLogger.debug(TAG, "onModifyNote")
            t.readerViewModel().runIfLoggedIn(t.requireActivity()) {
                modifyNoteForSelection(t, selectionData)
            }
            Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_AddNote"))
        }

        @JvmStatic
        private fun modifyNoteForSelection(t: EpubReaderFragment, selectionData: SelectionOperateData) {
            // Modify shares handleClickAddOrModifyNoteMenu and the ReaderBubble_Click_AddNote
            // analytics name with the add path.
            t.readerViewModel().handleClickAddOrModifyNoteMenu(selectionData, t.textLocatorResolver)
        }

        @JvmStatic
        private fun onClickNoteTextAction(t: EpubReaderFragment, selectionData: SelectionOperateData, hideSelectionUi: () -> Unit) {
            ReaderLogger.debug(TAG, "onClickNoteText")
            // With no clicked highlight the view model is not called, but the selection UI is
            // still hidden.
            val highlight = selectionData.clickedHighlight
            if (highlight != null) {
                t.readerViewModel().clickNoteTextInSelectionMenuPopup(highlight)
            }
            hideSelectionUi()
        }

        @JvmStatic
        private fun onShowSelectionMenuAction(t: EpubReaderFragment, selectionData: SelectionOperateData, hideSelectionUi: () -> Unit) =
            t.handleSelectionMenuAction(selectionData, hideSelectionUi)

        @JvmStatic
        private fun onHideSelectionMenuAction(t: EpubReaderFragment) {
            // Clears the draft note text when the menu reports its UI hidden, so a later edit
            // dialog starts from the stored noteText instead.
            t.updateCurrentPendingAddNoteText("")
        }

        @JvmStatic
        private fun onEditNoteSubmitted(action: (String) -> Unit, t: EpubReaderFragment, text: String) {
            // The submit action runs before hideSelectionUi. That call dismisses the menu, empties
            // pendingAddNoteText and clears the navigator's selection.
            action(text)
            t.hideSelectionUi()
        }

        @JvmStatic
        private fun onEditNoteDismissed(t: EpubReaderFragment) {
            // Only the reference is dropped. dismissEditNoteDialog relies on this callback to
            // clear it.
            t.editNoteDialog = null
        }

        @JvmStatic
        private fun onSingleNoteEdit(t: EpubReaderFragment, highlight: Highlight) {
            ReaderLogger.debug(TAG, "showSingleNoteDialog: onClickEdit")
            t.readerViewModel().handleClickEditNoteInSingleNoteDialog(highlight)
        }

        @JvmStatic
        private fun onColorModeSelected(t: EpubReaderFragment, colorMode: ReaderTheme) {
            t.applyColorMode(colorMode)
        }

        private const val TAG = "EpubReaderFragment"
    }

    /**
     * Assigned in onCreateView. The inset refresh methods read it inside runCatching, because
     * reading an unassigned lateinit property throws.
     */
    override lateinit var navigator: EpubNavigatorFragment
    /**
     * Created lazily by getOrCreateSelectionMenuController and set to null by resetSelectionMenu,
     * so the next selection builds a fresh one.
     */
    private var selectionMenuController: ReaderSelectionMenuController? = null
    private var editNoteDialog: EditNoteDialog? = null
    private var singleNoteDialog: SingleNoteDialog? = null
    /**
     * Guards onPageChanged so the first-content performance stages are marked once per fragment
     * instance.
     */
    private var firstContentReported: Boolean = false
    /**
     * The persistent header/footer layout listener. It is kept so removeLayoutListeners can detach
     * the same instance.
     */
    private var layoutChangeListener2: View.OnLayoutChangeListener? = null
    /**
     * The last insets sent to the navigator. applyContentInsets skips a non-forced update equal to
     * it, and removeLayoutListeners resets it to null.
     */
    private var lastContentInsets: org.readium.r2.navigator.epub.EpubContentInsetsPx? = null

    /**
     * Collects the family name of each reader font declared in configureNavigator. Because it is a
     * set, a repeated family name is stored once.
     */
    private val fontFamilies: MutableSet<String> = mutableSetOf<String>()

    /**
     * Registered as a property initializer, before the fragment is created, as the activity result
     * API requires. Results go to onNoteListResult.
     */
    private val noteListLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result -> onNoteListResult(this, result) }

    /**
     * Suspend lookups that turn a complete CFI into quoted text with its surrounding context, or
     * into a Locator, using the navigator. It is passed to the view model for underline and note
     * actions and also returned as the highlight injector.
     */
    private val textLocatorResolver: ReaderInjector = object : ReaderInjector {

        override suspend fun getTextWithBeforeAfterByCompleteCfi(completeCfi: String): Locator.Text? = navigator.textFromCfi(completeCfi)

        override suspend fun getLocatorByCompleteCfi(completeCfi: String): Locator? = navigator.locatorFromCfi(completeCfi)
    }

    /**
     * Draft text from an open edit-note dialog. It wins over the stored note text when the dialog
     * reopens, and it is reset to empty whenever the selection menu is dismissed or reports itself
     * hidden.
     */
    private var pendingAddNoteText: String = ""

    private fun dismissSelectionMenu() {
        ReaderLogger.debug(TAG, "dismissSelectionMenu: hasController=${selectionMenuController != null}")
        // Resets the base selection UI first, then the controller's popup, then the draft text.
        // With no controller, only the first and last steps run.
        hideSelectionUiBase()
        selectionMenuController?.dismissSelectionMenu()
        updateCurrentPendingAddNoteText("")
    }

    private fun refreshContentInsets() {
        // Before onCreateView assigns navigator there is nothing to size, so the call returns.
        if (runCatching { navigator }.isFailure) return
        val controlBottomView = binding.pageFooterLayout.parent as? View
        // With page flip on, insets come from the top and bottom inset getters. Otherwise they
        // come from the visible heights of the header and of the footer's parent container.
        val contentInsets = if (isPageFlipEnabled()) {
            org.readium.r2.navigator.epub.EpubContentInsetsPx(getTopInsetPx(), getBottomInsetPx())
        } else {
            org.readium.r2.navigator.epub.EpubContentInsetsPx(
                getVisibleHeight(binding.pageHeaderLayout),
                getVisibleHeight(controlBottomView),
            )
        }
        // Without page flip, a 0/0 result (for example both bars hidden) leaves the previous
        // insets in place instead of sending zeros.
        if (!isPageFlipEnabled() && contentInsets.top == 0 && contentInsets.bottom == 0) return
        applyContentInsets(contentInsets, force = false)
    }

    /**
     * Does the same computation as refreshContentInsets but passes force = true, so equal insets
     * are still sent. It is used after page changes, page loads and page-flip toggles.
     */
    private fun forceRefreshContentInsets() {
        if (runCatching { navigator }.isFailure) return
        val controlBottomView = binding.pageFooterLayout.parent as? View
        val contentInsets = if (isPageFlipEnabled()) {
            org.readium.r2.navigator.epub.EpubContentInsetsPx(getTopInsetPx(), getBottomInsetPx())
        } else {
            org.readium.r2.navigator.epub.EpubContentInsetsPx(
                getVisibleHeight(binding.pageHeaderLayout),
                getVisibleHeight(controlBottomView),
            )
        }
        if (!isPageFlipEnabled() && contentInsets.top == 0 && contentInsets.bottom == 0) return
        applyContentInsets(contentInsets, force = true)
    }

    private fun dismissSingleNoteDialog() {
        ReaderLogger.debug(TAG, "dismissSingleNoteDialog")
        singleNoteDialog?.dismiss()
        singleNoteDialog = null
    }

    private fun getVisibleHeight(view: View?): Int {
        // A missing or non-VISIBLE view counts as 0. Taking the larger of height and
        // measuredHeight covers a view that is measured but not yet laid out: height 0 with
        // measuredHeight 120 gives 120.
        if (view == null || view.visibility != View.VISIBLE) return 0
        return maxOf(view.height, view.measuredHeight)
    }

    private fun hideSelectionUi() {
        ReaderLogger.debug(TAG, "hideSelectionUI")
        // The menu is dismissed and the draft reset before the web view's selection is cleared.
        dismissSelectionMenu()
        clearNavigatorSelection()
    }

    private fun initNavigator(savedInstanceState: Bundle?) {
        // The repository info must be an EpubReaderState. Anything else, including null, takes the
        // early branch.
        val readerData = readerViewModel().getRepositoryInfo() as? EpubReaderState
        if (readerData == null) {
            // No EPUB reader data: set a placeholder fragment factory and close the activity.
            childFragmentManager.fragmentFactory = EpubNavigatorFragment.createDummyFactory()
            // super.onCreate still runs in the early branch, so the fragment completes onCreate
            // before the activity finishes.
            super.onCreate(savedInstanceState)
            requireActivity().finish()
            return
        }
        // The factory must be in place before super.onCreate, because restored child fragments,
        // the navigator among them, are instantiated through it during that call.
        childFragmentManager.fragmentFactory = readerData.navigatorFactory.createFragmentFactory(
            initialLocator = readerData.initialLocation,
            initialPreferences = readerData.preferencesManager.preferences.value,
            listener = readerViewModel(),
            paginationListener = this,
            configuration = EpubNavigatorFragment.Configuration {
                configureNavigator(this@EpubReaderFragment, this)
            },
        )
        ReaderLogger.debug(
            TAG,
            "initNavigator:backgroundColor=" + readerData.preferencesManager.preferences.value.backgroundColor,
        )
        super.onCreate(savedInstanceState)
    }

    /**
     * Observers are bound to viewLifecycleOwner. They stop with the view and are added again from
     * onViewCreated for a new view.
     */
    fun observeViewModel() {
        with(readerViewModel()) {
            unitEvent.observe(viewLifecycleOwner) { value ->
                onSelectionCleared(this@EpubReaderFragment, value)
            }
            showEditNoteDialogEvent.observe(viewLifecycleOwner) { value ->
                onEditNoteEvent(this@EpubReaderFragment, value)
            }
            showSingleNoteDialogEvent.observe(viewLifecycleOwner) { value ->
                onSingleNoteEvent(this@EpubReaderFragment, value)
            }
            addBookmarkEnabledLive.observe(viewLifecycleOwner) { value ->
                onNoteListEvent(this@EpubReaderFragment, value)
            }
            jumpLocatorEvent.observe(viewLifecycleOwner) { value ->
                onNavigateEvent(this@EpubReaderFragment, value)
            }
        }
    }

    /**
     * Called on configuration change. After dismissal the controller is dropped, so the next menu
     * is built with the current context and parent view.
     */
    private fun resetSelectionMenu() {
        ReaderLogger.debug(TAG, "resetSelectionMenu")
        dismissSelectionMenu()
        selectionMenuController = null
    }

    private fun getOrCreateSelectionMenuController(): ReaderSelectionMenuController {
        // Returns the cached controller, or builds one and caches it. bookLang is read only once,
        // at creation. Each callback routes back into a companion helper with this fragment.
        return selectionMenuController ?: ReaderSelectionMenuController(
            context = requireContext(),
            lifecycleScope = lifecycleScope,
            parentView = binding.root,
            fragmentManager = childFragmentManager,
            translateFragmentManager = requireActivity().supportFragmentManager,
            activityViewModel = readerViewModel(),
            bookLang = readerViewModel().getBookLanguageCode(),
            clearSelection = ::clearNavigatorSelection,
            onUnderline = { selectionData, hideSelectionUi -> onUnderlineAction(this, selectionData, hideSelectionUi) },
            onCancelUnderline = { selectionData, hideSelectionUi -> onCancelUnderlineAction(this, selectionData, hideSelectionUi) },
            onAddNote = { selectionData -> onAddNoteAction(this, selectionData) },
            onModifyNote = { selectionData -> onModifyNoteAction(this, selectionData) },
            onClickNoteText = { selectionData, hideSelectionUi -> onClickNoteTextAction(this, selectionData, hideSelectionUi) },
            onAiConversation = { selectionData, hideSelectionUi -> onShowSelectionMenuAction(this, selectionData, hideSelectionUi) },
            onHideSelectionUi = { onHideSelectionMenuAction(this) },
            tag = TAG,
        ).also { selectionMenuController = it }
    }

    private fun showSelectionMenu(data: SelectionOperateData) {
        getOrCreateSelectionMenuController().showSelectionMenu(data)
    }

    private fun setupLayoutListeners() {
        // Detaches any earlier persistent listener first, so a second call does not register the
        // same refresh twice.
        removeLayoutListeners()
        // Any layout change of the header or footer container re-runs refreshContentInsets, whose
        // equality check drops unchanged results.
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            refreshContentInsets()
        }
        val controlBottomView = binding.pageFooterLayout.parent as? View
        layoutChangeListener2 = listener
        binding.pageHeaderLayout.addOnLayoutChangeListener(listener)
        controlBottomView?.addOnLayoutChangeListener(listener)

        val pageRenderLayout = binding.pageRenderLayout
        // All three views are checked the same way. If a view is already laid out with no layout
        // pending, insets refresh now; otherwise a one-shot listener waits for its next layout
        // pass.
        if (pageRenderLayout.isLaidOut && !pageRenderLayout.isLayoutRequested) {
            refreshInsetsOnLayout(this)
        } else {
            pageRenderLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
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
                    // Self-removal makes this fire only once. It is separate from the persistent
                    // listener removed in removeLayoutListeners.
                    view.removeOnLayoutChangeListener(this)
                    refreshInsetsOnLayout(this@EpubReaderFragment)
                }
            })
        }

        val pageHeaderLayout = binding.pageHeaderLayout
        if (pageHeaderLayout.isLaidOut && !pageHeaderLayout.isLayoutRequested) {
            refreshInsetsOnLayout(this)
        } else {
            pageHeaderLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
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
                    view.removeOnLayoutChangeListener(this)
                    refreshInsetsOnLayout(this@EpubReaderFragment)
                }
            })
        }

        controlBottomView?.let { view ->
            if (view.isLaidOut && !view.isLayoutRequested) {
                refreshInsetsOnLayout(this)
            } else {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        changedView: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        changedView.removeOnLayoutChangeListener(this)
                        refreshInsetsOnLayout(this@EpubReaderFragment)
                    }
                })
            }
        }
    }

    private fun showEditNoteDialog(
        noteText: String?,
        quote: String,
        chapterTitle: String?,
        pagePosition: Int?,
        actionAfterClickSubmitBtn: (String) -> Unit,
    ) {
        ReaderLogger.debug(TAG, "showEditNoteDialog")
        val fragmentManager = childFragmentManager
        // showNow commits synchronously and throws after state is saved, so the call is logged and
        // skipped. A destroyed manager is skipped too.
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
            ReaderLogger.warn(TAG, "showEditNoteDialog: FragmentManager is unavailable")
            return
        }
        // The tag check keeps a re-delivered or repeated event from stacking a second edit dialog.
        if (fragmentManager.findFragmentByTag("addNoteDialog") != null) {
            ReaderLogger.debug(TAG, "showEditNoteDialog: dialog is already showing")
            return
        }
        // A non-empty draft wins over noteText. A draft of "abc" with noteText "old" opens with
        // "abc", while an empty draft with a null noteText opens empty.
        val dialog = EditNoteDialog.newInstance(
            quote,
            if (pendingAddNoteText.isEmpty()) noteText.orEmpty() else pendingAddNoteText,
            chapterTitle,
            pagePosition,
        ).apply {
            // Every content change is saved as the draft, so typed text survives closing and
            // reopening until the selection menu is dismissed.
            setOnContentChangedListener(this@EpubReaderFragment::updateCurrentPendingAddNoteText)
            setOnSubmitListener { onEditNoteSubmitted(actionAfterClickSubmitBtn, this@EpubReaderFragment, it) }
            setDismissCallback { onEditNoteDismissed(this@EpubReaderFragment) }
        }
        editNoteDialog = dialog
        // showNow commits synchronously, so a following findFragmentByTag("addNoteDialog") already
        // finds this dialog.
        dialog.showNow(fragmentManager, "addNoteDialog")
    }

    private fun showNoteListDialog() {
        ReaderLogger.debug(TAG, "showNoteListDialog")
        // Passes the current night-mode value. The result comes back through noteListLauncher to
        // onNoteListResult.
        noteListLauncher.launch(NoteListActivity.createIntent(requireContext(), Reader.nightModeState.value))
    }

    private fun updateCurrentPendingAddNoteText(text: String) {
        ReaderLogger.debug(TAG, "updateCurrentPendingAddNoteText: text=$text")
        pendingAddNoteText = text
    }

    private fun showSingleNoteDialog(highlight: Highlight) {
        ReaderLogger.debug(TAG, "showSingleNoteDialog")
        // Any open single-note dialog is dismissed first, so only one instance is tracked in
        // singleNoteDialog.
        dismissSingleNoteDialog()
        val dialog = SingleNoteDialog.newInstance(
            highlight.note.orEmpty(),
            highlight.chapter,
        ).apply {
            setEditAction {
                onSingleNoteEdit(this@EpubReaderFragment, highlight)
            }
        }
        singleNoteDialog = dialog
        dialog.showNow(childFragmentManager, "singleNoteDialog")
    }

    private fun removeLayoutListeners() {
        // Without a stored listener nothing was registered, so it returns early and
        // lastContentInsets is kept.
        val listener = layoutChangeListener2 ?: return
        binding.pageHeaderLayout.removeOnLayoutChangeListener(listener)
        val controlBottomView = binding.pageFooterLayout.parent as? View
        controlBottomView?.removeOnLayoutChangeListener(listener)
        layoutChangeListener2 = null
        // Clearing the cache lets the first inset update after setupLayoutListeners reach the
        // navigator even if it is unchanged.
        lastContentInsets = null
    }

    private fun dismissEditNoteDialog() {
        ReaderLogger.debug(TAG, "dismissEditNoteDialog")
        // The field is left set here. onEditNoteDismissed clears it through the dialog's dismiss
        // callback.
        editNoteDialog?.dismiss()
    }

    private fun applyContentInsets(
        contentInsets: org.readium.r2.navigator.epub.EpubContentInsetsPx,
        force: Boolean,
    ) {
        // With force true, even an unchanged value is sent. Otherwise an update equal to
        // lastContentInsets is dropped and the navigator is not called.
        if (!force && lastContentInsets == contentInsets) return
        lastContentInsets = contentInsets
        navigator.setContentInsets(contentInsets)
    }

    private fun dismissNoteListDialog() {
        ReaderLogger.debug(TAG, "dismissNoteListDialog")
    }

    fun bindPreferences() {}

    /**
     * The same resolver used for note and underline actions also serves as the highlight injector.
     */
    override fun getHighlightInjector(): HighlightInjector = textLocatorResolver

    override fun isReflowableContent(): Boolean = true

    override fun reportMenuShown() {
        Reader.emitAnalytics(ShowEvent("Reader_Show_Menu"))
    }

    override fun handleClickTopMenuNoteListBtn() {
        super.handleClickTopMenuNoteListBtn()
        ReaderLogger.debug(TAG, "handleClickTopMenuNoteListBtn")
        // Login gates only showNoteList. The call to super, the log and the analytics event all
        // run regardless.
        readerViewModel().runIfLoggedIn(requireActivity()) {
            readerViewModel().showNoteList()
        }
        Reader.emitAnalytics(ClickEvent("Reader_Click_NoteList"))
    }

    override fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {
        super.onPageChanged(pageIndex, totalPages, locator)
        // Insets are re-sent on every page change, even when unchanged, because the forced variant
        // is used.
        forceRefreshContentInsets()
        readerViewModel().also {
            // The view model receives the page index, total and locator. The remaining arguments
            // are fixed at null, null and false here.
            it.onPageChanged(pageIndex, totalPages, locator, null, null, false)
        }
        // On the first page change only, first_content_ready is marked with the page numbers, then
        // first_content_frame on the next animation frame. If there is no view, the frame stage is
        // not marked.
        if (!firstContentReported) {
            firstContentReported = true
            OpenPerfTracker.markStage(
                "first_content_ready",
                "pageIndex=$pageIndex totalPages=$totalPages",
            )
            view?.postOnAnimation { reportFirstContentFrame() }
        }
        restoreLocatorIfPending(locator)
    }

    override fun applyBackgroundColor(colorMode: ReaderTheme) {
        val backgroundColor = ResourcesCompat.getColor(
            resources,
            colorMode.colorRes,
            null,
        )
        // The theme's colour resource is resolved with a null theme and painted on the render
        // layout.
        binding.pageRenderLayout.setBackgroundColor(backgroundColor)
    }

    override fun onDecorationActivated(event: org.readium.r2.navigator.DecorableNavigator.OnActivatedEvent): Boolean {
        // A decoration without a non-empty id extra logs and returns false, leaving the tap
        // unhandled.
        val id = event.decoration.extras["id"]?.toString()?.takeIf { it.isNotEmpty() }
            ?: run {
                ReaderLogger.error(TAG, "onDecorationActivated: id is null")
                return false
            }
        // Without selection data no menu can be built, so false passes the tap on.
        val selectionData = event.selectionData ?: return false
        val style = event.decoration.style
        ReaderLogger.debug(TAG, "onDecorationActivated: style=$style, id=$id")
        when (style) {
            is Decoration.Style.Underline -> {
                // The id must match a stored highlight and a web view must be current. A miss on
                // either returns false.
                val canceledUnderline = readerViewModel().findHighlightById(id)
                if (canceledUnderline == null) {
                    ReaderLogger.error(TAG, "onDecorationActivated: not find canceledUnderline by id=$id")
                    return false
                }
                val webView = navigator.currentWebView
                if (webView == null) {
                    ReaderLogger.error(TAG, "onDecorationActivated: webView is null")
                    return false
                }
                lifecycleScope.launch {
                    // clickedHighlight carries the tapped highlight into the menu actions; for
                    // example, onClickNoteTextAction reads it. hasTtsService is true unless TTS
                    // playback is active, and a null ttsViewModel counts as inactive.
                    val selectionOperateData = SelectionOperateData(
                        renderView = webView,
                        selectionData = selectionData,
                        groupedRelations = readerViewModel().getSelectionCfiRelations(selectionData.parsedCfi, selectionData.locator),
                        clickedHighlight = canceledUnderline,
                        hasTtsService = !(readerViewModel().ttsViewModel?.isPlaybackActive() ?: false),
                        shouldShowAskAi = readerViewModel().isFeatureEnabled(),
                    )
                    showSelectionMenuForData(this@EpubReaderFragment, selectionOperateData)
                    readerViewModel().setMenuExpand(true)
                }
                // true is returned before the launched coroutine builds and shows the menu.
                return true
            }
            is Decoration.Style.Note -> {
                // Handled the same way as an underline, with the tapped note as clickedHighlight.
                val modifiedNote = readerViewModel().findHighlightById(id)
                if (modifiedNote == null) {
                    ReaderLogger.error(TAG, "onDecorationActivated: not find modifiedNote by id=$id")
                    return false
                }
                val webView = navigator.currentWebView
                if (webView == null) {
                    ReaderLogger.error(TAG, "onDecorationActivated: webView is null")
                    return false
                }
                lifecycleScope.launch {
                    val selectionOperateData = SelectionOperateData(
                        renderView = webView,
                        selectionData = selectionData,
                        groupedRelations = readerViewModel().getSelectionCfiRelations(selectionData.parsedCfi, selectionData.locator),
                        clickedHighlight = modifiedNote,
                        hasTtsService = !(readerViewModel().ttsViewModel?.isPlaybackActive() ?: false),
                        shouldShowAskAi = readerViewModel().isFeatureEnabled(),
                    )
                    showSelectionMenuForData(this@EpubReaderFragment, selectionOperateData)
                    readerViewModel().setMenuExpand(true)
                }
                return true
            }
            else -> {
                // Any other decoration style is not handled here and returns false.
                ReaderLogger.warn(TAG, "onDecorationActivated: not support style=$style")
                return false
            }
        }
    }

    override fun showSettingDialog() {
        SettingDialogText.newInstance().apply {
            setOnColorModeChanged {
                // A colour mode picked in the dialog goes through onColorModeSelected to
                // applyColorMode.
                onColorModeSelected(this@EpubReaderFragment, it)
            }
        }.show(childFragmentManager, "setting_new")
    }

    override fun onNextArrowClick() {
        lifecycleScope.launch {
            // A null result leaves the reading position unchanged.
            readerViewModel().getNextChapter(navigator)?.let {
                jumpToLocator(it)
            }
        }
    }

    override fun onPreArrowClick() {
        lifecycleScope.launch {
            readerViewModel().getPreChapter(navigator)?.let {
                jumpToLocator(it)
            }
        }
    }

    override fun onPageFlipChanged(enabled: Boolean) {
        // Toggling page flip changes which inset source refreshContentInsets uses, so the insets
        // are re-sent with force.
        forceRefreshContentInsets()
    }

    override fun clearNavigatorSelection() {
        ReaderLogger.debug(TAG, "clearNavigatorSelection")
        navigator.clearSelection()
    }

    override fun hideSelection() {
        hideSelectionUi()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The selection menu is dismissed and its controller dropped, so it is rebuilt for the new
        // configuration.
        resetSelectionMenu()
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate is called from inside initNavigator after the child fragment factory is
        // set, which is why the lint check is suppressed.
        initNavigator(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // After recreation the child FragmentManager already holds the navigator, so it is added
        // only when the tag is absent.
        if (childFragmentManager.findFragmentByTag("navigator") == null) {
            childFragmentManager.commitNow {
                add(R.id.fragment_content_container, EpubNavigatorFragment::class.java, Bundle(), "navigator")
            }
        }
        // commitNow above makes the navigator findable right away by its tag.
        navigator = childFragmentManager.findFragmentByTag("navigator") as EpubNavigatorFragment
        OpenPerfTracker.markStage(
            "navigator_fragment_committed",
            "type=EpubNavigatorFragment",
        )
        // Runs after navigator is assigned, since the immediate refreshes it may trigger read
        // navigator.
        setupLayoutListeners()
        // Both selection callbacks are wrapped in runOnMain, so the view and menu work runs on the
        // main thread whichever thread calls them.
        navigator.selectionListener = object : SelectionListener {
            override fun clear() {
                ReaderLogger.debug(TAG, "hideSelectionMenu")
                MainThreadUtils.runOnMain {
                    hideSelectionUiBase()
                    dismissSelectionMenu()
                }
            }

            override fun show(
                renderView: View,
                selectionData: EnhancedSelectionData,
            ) {
                ReaderLogger.debug(TAG, "showSelectionMenu: selectionData=$selectionData")
                MainThreadUtils.runOnMain {
                    showSelectionUiBase()
                    val vm = readerViewModel()
                    // clickedHighlight is left at its default here, unlike the decoration-tap
                    // path, because this is a fresh text selection.
                    val selectionOperateData = SelectionOperateData(
                        renderView = renderView,
                        selectionData = selectionData,
                        groupedRelations = vm.getSelectionCfiRelations(selectionData.parsedCfi, selectionData.locator),
                        hasTtsService = !(vm.ttsViewModel?.isPlaybackActive() ?: false),
                        shouldShowAskAi = vm.isFeatureEnabled(),
                    )
                    showSelectionMenuForData(this@EpubReaderFragment, selectionOperateData)
                }
            }
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller releases its menu before dismissSelectionMenu runs. The controller
        // reference itself is not cleared here.
        selectionMenuController?.releaseSelectionMenu()
        dismissSelectionMenu()
    }

    override fun onDestroyView() {
        // Listeners are detached and lastContentInsets is cleared before super.onDestroyView, so a
        // recreated view starts with an empty inset cache.
        removeLayoutListeners()
        super.onDestroyView()
    }

    override fun onPageLoaded() {
        super.onPageLoaded()
        // Posting defers the forced refresh until work already queued on the render layout has
        // run, so the current layout's sizes are used.
        binding.pageRenderLayout.post {
            refreshContentInsetsDeferred(this@EpubReaderFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        readerViewModel().onReaderResumed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast is unchecked. The preferences view model must hold EPUB settings and
        // preferences types to be bound to the EpubNavigatorFragment.
        @Suppress("UNCHECKED_CAST")
        val preferencesViewModel =
            readerViewModel().userPreferencesViewModel as UserPreferencesViewModel<EpubSettings, EpubPreferences>
        preferencesViewModel.bind(navigator, viewLifecycleOwner)
        bindPreferences()
        observeViewModel()
    }

    /** Ask AI from the selection menu: the selection UI goes away and the AI conversation opens on the selection once the fragment is resumed. */
    /** Underlines are drawn as a solid line in their tint under each text box, notes as a dashed one. */
    private fun getPageDecorations(): HtmlDecorationTemplates = HtmlDecorationTemplates().apply {
        set(Decoration.Style.Underline::class, HtmlDecorationTemplate(HtmlDecorationTemplate.Layout.BOXES, element = { underlineElement(it, "solid") }))
        set(Decoration.Style.Note::class, HtmlDecorationTemplate(HtmlDecorationTemplate.Layout.BOXES, element = { underlineElement(it, "dashed") }))
    }

    private fun underlineElement(decoration: Decoration, line: String): String {
        // Only underline and note styles carry a tint. Any other style gets 0, which prints as
        // 000000.
        val tint = when (val style = decoration.style) {
            is Decoration.Style.Underline -> style.tint
            is Decoration.Style.Note -> style.tint
            else -> 0
        }
        // The mask drops the alpha byte so %06X prints six hex digits; a tint of 0x80FF8800
        // becomes FF8800. The border width is fixed at 2px.
        return "<div style=\"border-bottom: 2px $line #%06X;\"></div>".format(0xFFFFFF and tint)
    }

    override fun onPageSelected(pageIndex: Int, totalPages: Int) {
        ReaderLogger.debug(TAG, "onPageSelected= pageIndex=${pageIndex},totalPages=${totalPages}")
        // Logs and delegates to handlePageSelected. The page numbers are not passed on.
        handlePageSelected()
    }
}
