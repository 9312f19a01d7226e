/*
 * Hosts the Legado page engine's ReadView inside a Readium TXT navigator fragment and translates
 * traffic in both directions. Raw touches become Readium drag and tap events, and a finished text
 * selection becomes EnhancedSelectionData for the selection listener. ReadBook callbacks are
 * replayed onto the view and the pagination listener. onViewCreated does the wiring: view
 * callbacks, ReadBook registration, document lookup, LiveEventBus observers, content insets and,
 * last of all, the view model. Shared state lives in the global ReadBook, ReadBookConfig and
 * ChapterProvider objects. binding exists only between onCreateView and onDestroyView, and
 * viewModel stays null until onViewCreated completes.
 */
package org.readium.adapter.txtlegado.navigator

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent

import com.jeremyliao.liveeventbus.LiveEventBus

import readview.OverrideContext
import readview.ScrollTriggerState

import org.readium.r2.navigator.preferences.FontFamily

import touch.TouchInfo

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import txt.TxtDocumentService
import org.readium.adapter.txtlegado.navigator.FontFamilyEntry

import org.readium.adapter.txtlegado.document.LegadoTxtDocument
import org.readium.adapter.txtlegado.navigator.databinding.ReadViewBinding
import org.readium.adapter.txtlegado.navigator.legado.help.config.ReadBookConfig
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.PageDirection
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPos
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.txt.TxtContentInsetsPx
import org.readium.r2.navigator.txt.PageChangeListener
import org.readium.r2.navigator.txt.TxtDocumentFragment
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.TxtDocumentRangeLocator
import org.readium.r2.shared.publication.txt.charEndOffsetInChapter
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.toLocator
import org.readium.r2.shared.publication.txt.toReadiumLocator
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import geometry.delta
import geometry.toPointF
import selection.EnhancedSelectionData
import selection.SelectionData
import selection.SelectionListener
import app.text.AppLog
import org.readium.adapter.txtlegado.navigator.legado.help.appCtx

/**
 * Renders a TXT document using the Legado page-based engine.
 *
 * This fragment wraps the Legado [ReadView] component inside a [LegadoTxtDocumentFragment]
 * and translates Legado callbacks into Readium navigator events.
 */
class LegadoTxtDocumentFragment : TxtDocumentFragment<LegadoTxtSettings> {
    /**
     * Constructor values are captured once and never reassigned, so later changes arrive through
     * the override methods rather than through these fields.
     */
    private val publication: Publication
    /**
     * Passed to the view model factory and also used to seed locatorState.
     */
    private val initialLocator: TxtDocumentLocator?
    private val fontFamilies: List<FontFamilyEntry>
    /**
     * Only the initial settings, handed to the view model factory; applySettings forwards later
     * settings to the view model and does not update this field.
     */
    private val settings: LegadoTxtSettings
    /**
     * Applied with force in onViewCreated; setContentInsets writes new values into ReadBookConfig
     * but leaves this field unchanged.
     */
    private val contentInsets: TxtContentInsetsPx
    private val navigatorListener: Navigator.Listener?
    private val inputListener: InputListener?
    private val selectionListener: SelectionListener?
    private val paginationListener: PageChangeListener?
    private val applicationContext: Context?

    constructor(
        publication: Publication,
        initialTxtDocumentLocator: TxtDocumentLocator? = null,
        fontFamilies: List<FontFamilyEntry>,
        initialSettings: LegadoTxtSettings,
        initialContentInsets: TxtContentInsetsPx = TxtContentInsetsPx(),
        navigatorListener: Navigator.Listener? = null,
        inputListener: InputListener? = null,
        selectionListener: SelectionListener? = null,
        paginationListener: PageChangeListener? = null,
        applicationContext: Context? = null,
    ) {
        this.publication = publication
        this.initialLocator = initialTxtDocumentLocator
        this.fontFamilies = fontFamilies
        this.settings = initialSettings
        this.contentInsets = initialContentInsets
        this.navigatorListener = navigatorListener
        this.inputListener = inputListener
        this.selectionListener = selectionListener
        this.paginationListener = paginationListener
        this.applicationContext = applicationContext
        // The locator flow starts from the initial locator, or from a default TxtDocumentLocator
        // when none was given; afterwards only "notifyLocatorChanged" events update it.
        this.locatorState = MutableStateFlow(initialTxtDocumentLocator ?: TxtDocumentLocator())
        this.locatorFlow = locatorState.asStateFlow()
    }

    /**
     * Fragments need a no-argument constructor so the framework can recreate them. This one
     * supplies an empty-titled publication and default settings; if loadDocument then finds no
     * LegadoTxtDocument, onViewCreated finishes the activity.
     */
    constructor() : this(
        Publication(
            Manifest(
                metadata = Metadata(
                    identifier = "readium:dummy",
                    localizedTitle = LocalizedString(""),
                ),
            ),
        ),
        null,
        emptyList(),
        createDefaults(),
        TxtContentInsetsPx(),
    )

    /**
     * Non-null only between onCreateView and onDestroyView; requireBinding throws outside that
     * window.
     */
    private var binding: ReadViewBinding? = null
    /**
     * Assigned at the very end of onViewCreated, so the many viewModel?. calls before that point
     * do nothing.
     */
    private var viewModel: LegadoTxtViewModel? = null
    /**
     * Origin of the current gesture, set on ACTION_DOWN; every drag offset is measured from it.
     */
    private var touchPoint: PointF? = null
    /**
     * True while a press is down but no drag has been dispatched yet; it turns false once the
     * Start event goes out.
     */
    private var dragging = false

    /**
     * The service lookup runs once, on the first getCurrentDocument call, and a null result is
     * cached as well.
     */
    private val documentLazy = lazy {
        loadDocument()
    }

    /**
     * Writes the top and bottom insets into the shared ReadBookConfig. Without force, the call
     * returns early when both values already match. With force, it rewrites them even if equal,
     * because the shared config may still hold values set earlier.
     */
    private fun applyContentInsets(insets: TxtContentInsetsPx, force: Boolean) {
        val legacyConfig = ReadBookConfig

        if (!force &&
            legacyConfig.contentInsetTop == insets.top &&
            legacyConfig.contentInsetBottom == insets.bottom
        ) {
            return
        }

        legacyConfig.contentInsetTop = insets.top
        legacyConfig.contentInsetBottom = insets.bottom
        // Cached chapter layouts were computed with the old insets, so they are dropped before any
        // redraw.
        ChapterProvider.clearCache()

        // Skips the redraw until the model is initialized; during the forced call from
        // onViewCreated, viewModel is still null, so nothing is redrawn there.
        if (binding != null && viewModel?.isInitialized() == true) {
            requireBinding().readView.upContent(resetPageOffset = false)
        }
    }

    /**
     * Wraps the start point and offset into a DragEvent; it is a no-op without an input listener.
     */
    private fun dispatchDrag(
        type: DragEvent.Type,
        startPointF: PointF,
        offsetPointF: PointF,
    ) {
        val dragEvent = DragEvent(type, startPointF, offsetPointF)
        inputListener?.onDrag(dragEvent)
    }

    /**
     * Receives raw touches and click decisions from ReadView and turns them into Readium input and
     * selection events.
     */
    private val gestureListener = object : ScrollTriggerState {
        override fun onTouch(event: MotionEvent) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchPoint = event.toPointF()
                    dragging = true
                }
                MotionEvent.ACTION_MOVE -> {
                    touchPoint?.let { startPointF ->
                        val offsetPointF = event.toPointF().delta(startPointF)
                        if (dragging) {
                            // Six pixels on either axis starts a drag. For example, pressing at
                            // (100,100) and moving to (104,107) gives offsets of 4 and 7, so Start
                            // is sent with that offset, and every later move is sent as Move.
                            if (offsetPointF.x.absoluteValue >= 6 ||
                                offsetPointF.y.absoluteValue >= 6
                            ) {
                                dragging = false
                                dispatchDrag(DragEvent.Type.Start, startPointF, offsetPointF)
                            }
                        } else {
                            dispatchDrag(DragEvent.Type.Move, startPointF, offsetPointF)
                        }
                    }
                }
                // End is sent even if the threshold was never crossed, so a plain tap also
                // produces an End with no matching Start.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    touchPoint?.let { startPointF ->
                        val offsetPointF = event.toPointF().delta(startPointF)
                        dispatchDrag(DragEvent.Type.End, startPointF, offsetPointF)
                    }
                    dragging = false
                }
            }
        }

        // Returns the tap listener's result, or false when there is no input listener. A long
        // press that lands inside a chapter reports selectedInSelectionRange as false and carries
        // a locator for the pressed point; every other case reports true with no locator.
        override fun onClick(event: MotionEvent, touchInfo: TouchInfo?): Boolean {
            val binding = getBindingNullable()
            val currentChapter = binding?.readView?.currentChapter

            val selectedInSelectionRange: Boolean
            var clickLocator: Locator? = null
            if (currentChapter != null && touchInfo != null) {
                val isLongPress = touchInfo.isLongPress
                selectedInSelectionRange = !isLongPress
                if (isLongPress) {
                    clickLocator = viewModel?.getClickLocator(currentChapter, touchInfo)
                }
            } else {
                selectedInSelectionRange = true
            }
            return inputListener?.onTap(TapEvent(event.toPointF()), selectedInSelectionRange, clickLocator) ?: false
        }

        override fun onLongPressEmpty() {
            // ignored
        }

        // Called by ReadView when the selection menu should close; it clears the selection UI
        // through the listener.
        override fun hideTextActionMenu() {
            AppLog.info("hideTextActionMenu")
            selectionListener?.clear()
        }

        // Builds selection data only when both the first and last line rectangles are known;
        // otherwise it does nothing.
        override fun showTextActionMenu() {
            AppLog.info("showTextActionMenu")
            val readView = requireBinding().readView
            val (firstRect, lastRect) = readView.selectionFirstAndLastRect
            val fr = firstRect
            val lr = lastRect

            if (fr != null && lr != null) {
                val text: String = readView.selectText
                val charOffsetRangeInChapter: IntRange = readView.selectCharOffsetRangeInChapter
                val selectStartTextPage = readView.selectStartTextPage
                // The chapter comes from the page where the selection starts; without one, nothing
                // is shown.
                val textChapter = selectStartTextPage.textChapter ?: return
                val content = textChapter.getContent()
                // Offsets are clamped to the chapter text before slicing. With content length 12
                // and a range of 10..14, the slice is 10 to 12.
                val startOffset = charOffsetRangeInChapter.first.coerceIn(0, content.length)
                val endOffset = (charOffsetRangeInChapter.last + 1).coerceIn(startOffset, content.length)
                // Up to 200 characters of context are taken on each side. A selection starting at
                // offset 150 takes its "before" context from offsets 0 to 150.
                val extend = 200
                val contextBefore = content.substring(
                    startIndex = max(startOffset - extend, 0),
                    endIndex = startOffset,
                )
                val contextAfter = content.substring(
                    startIndex = endOffset,
                    endIndex = min(endOffset + extend, content.length),
                )

                // This locator uses the unclamped range, with an exclusive end of endInclusive +
                // 1; the clamped values are used only for the context strings.
                val locator = TxtDocumentRangeLocator(
                    chapterIndex = textChapter.position,
                    charStartOffsetInChapter = charOffsetRangeInChapter.start,
                    charEndOffsetInChapter = charOffsetRangeInChapter.endInclusive + 1,
                    highlight = text,
                    before = contextBefore,
                    after = contextAfter,
                )

                // Null when the view model is not yet created.
                val locatorToc = viewModel?.getNearestSentenceLocator(
                    currentChapter = textChapter,
                    charOffsetInChapter = charOffsetRangeInChapter.start,
                )

                // The CFI fields are left empty here; the position is carried by the TXT locator.
                val selectionData = SelectionData(
                    firstLineRect = fr,
                    lastLineRect = lr,
                    textWithBeforeAfter = Locator.Text(
                        before = contextBefore,
                        highlight = text,
                        after = contextAfter,
                    ),
                    partialCfi = "",
                    selectStartNearestSentenceLocator = locatorToc,
                )

                val enhancedSelectionData = EnhancedSelectionData(
                    original = selectionData,
                    completeCfi = "",
                    parsedCfi = CFIUtil.empty(),
                    locator = locator.toLocator(publication) ?: emptyLocator(),
                )
                selectionListener?.show(readView, enhancedSelectionData)
            }
        }
    }

    /**
     * ReadView may override its page-edge behaviour only after the view model is initialized.
     */
    private val pageEdgeListener = object : OverrideContext {
        override fun canOverride(): Boolean {
            return viewModel?.isInitialized() ?: false
        }
    }

    /**
     * Receives layout and paging callbacks from ReadBook. Each one is moved onto the main thread,
     * through lifecycleScope (which uses the main dispatcher) or runOnUiThread, before it touches
     * the view.
     */
    private val readBookCallBack = object : ReadBook.Listener {
        override fun upContent(
            relativePosition: Int,
            resetPageOffset: Boolean,
            success: (() -> Unit)?,
        ) {
            AppLog.info("upContent: relativePosition=$relativePosition, resetPageOffset=$resetPageOffset")
            // success runs after the redraw, and it still runs when the binding is already gone.
            lifecycleScope.launch {
                binding?.readView?.upContent(
                    relativePosition = relativePosition,
                    resetPageOffset = resetPageOffset,
                )
                success?.invoke()
            }
        }

        override fun pageChanged(
            pageIndex: Int,
            totalPages: Int,
            locator: TxtDocumentLocator,
        ) {
            lifecycleScope.launch {
                // Any selection is cleared on every page change, including calls with an illegal
                // index.
                binding?.readView?.clearSelection()
                // Negative indexes are logged and not forwarded to the pagination listener.
                if (pageIndex >= 0) {
                    // The page locator is refined so it also carries the end offset of the visible
                    // page; see refineLocator.
                    val readiumLocator = refineLocator(locator.toReadiumLocator(publication) ?: emptyLocator())

                    paginationListener?.onPageChanged(
                        pageIndex = pageIndex,
                        totalPages = totalPages,
                        locator = readiumLocator,
                    )
                } else {
                    AppLog.warn("onPageChanged: pageIndex illegal , pageIndex=$pageIndex, totalPages=$totalPages, locator=${locator.toJSON()}")
                }
            }
        }

        override fun onLayoutStart() {
            // ignored
        }

        override fun upPageAnim(upRecorder: Boolean) {
            lifecycleScope.launch {
                requireBinding().readView.upPageAnim(upRecorder)
            }
        }

        override fun refreshPage() {
            // Does nothing once the fragment is no longer attached to an activity.
            val activity = activity
            activity?.runOnUiThread {
                requireBinding().readView.resetView()
            }
        }
    }

    /**
     * Mutable backing state for observeLocator; locatorFlow is its read-only view.
     */
    private val locatorState: MutableStateFlow<TxtDocumentLocator>
    private val locatorFlow: StateFlow<TxtDocumentLocator>

    private fun requireBinding(): ReadViewBinding = checkNotNull(binding)

    protected fun getBindingNullable(): ReadViewBinding? = binding

    private fun getCurrentDocument(): LegadoTxtDocument? {
        return documentLazy.value
    }

    /**
     * Returns null when the publication has no TxtDocumentService, or when its document is not a
     * LegadoTxtDocument.
     */
    private fun loadDocument(): LegadoTxtDocument? {
        val documentService = publication.findService(TxtDocumentService::class)
        return documentService?.document as? LegadoTxtDocument
    }

    /**
     * Must run while the view exists. The binding is captured here, and both observers are tied to
     * viewLifecycleOwner.
     */
    private fun observeLiveEvents() {
        val binding = requireBinding()
        // Both observers are bound to this fragment's view lifecycle, so they stop once the view
        // is destroyed.
        LiveEventBus.get("upConfig", ArrayList::class.java)
            .observe(viewLifecycleOwner) { tags ->
                handleUiEvent(binding, this, tags)
            }

        LiveEventBus.get("notifyLocatorChanged", TxtDocumentLocator::class.java)
            .observe(viewLifecycleOwner) { locator ->
                updateLocator(this, locator)
            }
    }

    // Applies the numeric config change codes posted on the "upConfig" event.
    private fun handleUiEvent(
        binding: ReadViewBinding,
        fragment: LegadoTxtDocumentFragment,
        tags: ArrayList<*>,
    ) {
        // Each tag must be a Number, and toInt truncates it, so 5 and 5.0 pick the same branch.
        // Codes without a branch are ignored, and the tags are applied in list order.
        tags.forEach { tag ->
            when ((tag as Number).toInt()) {
                1 -> binding.readView.upStyle()
                2 -> binding.readView.upBackground()
                3 -> binding.readView.upTipStyle()
                4 -> binding.readView.upPageSlope()
                5 -> {
                    // The chapter is reloaded only once the view model is initialized.
                    if (fragment.viewModel?.isInitialized() == true) {
                        ReadBook.loadContent(resetPageOffset = false)
                    }
                }
                6 -> binding.readView.upContent(resetPageOffset = false)
                8 -> ChapterProvider.reloadChapters()
                9 -> binding.readView.upTextSize()
                10 -> ChapterProvider.clearCache()
                11 -> binding.readView.upReadProgress()
                12 -> binding.readView.upLayoutStyle()
                13 -> binding.readView.upLayout()
                14 -> binding.readView.upPageSize()
            }
        }
    }

    private fun updateLocator(fragment: LegadoTxtDocumentFragment, locator: TxtDocumentLocator) {
        fragment.locatorState.value = locator
    }

    /**
     * Resolves a locator only in the current chapter or the chapters just before and after it;
     * anything else returns null. It returns the last character offset of the page that holds the
     * position. For example, with durChapterIndex 4, a locator in chapter 5 uses chapterAt(1), and
     * a page covering 1200..1899 yields 1899.
     */
    private fun findChapterStart(locator: Locator): Int? {
        val chapterIndex = locator.locations.chapterIndex
        if (chapterIndex == null) {
            return null
        }

        val charOffsetInChapter = locator.locations.charOffsetInChapter
        if (charOffsetInChapter == null) {
            return null
        }

        val chapter = when(chapterIndex) {
            ReadBook.durChapterIndex -> ReadBook.chapterAt(0)
            ReadBook.durChapterIndex - 1 -> ReadBook.chapterAt(-1)
            ReadBook.durChapterIndex + 1 -> ReadBook.chapterAt(1)
            else -> null
        }
        if (chapter == null) {
            return null
        }

        val textPage = chapter.getPageByReadPos(charOffsetInChapter)
        return textPage?.chapterRange?.last
    }

    override fun applyDecorations(decorations: List<Decoration>, group: String) {
        viewModel?.applyDecorations(decorations, group)
    }

    override fun resetView() {
        binding?.readView?.resetView()
    }

    /**
     * Adds the exclusive end of the containing page as charEndOffsetInChapter; 1899 becomes 1900.
     * The added entry replaces any existing value under that key. When findChapterStart returns
     * null, the locator comes back unchanged.
     */
    override fun refineLocator(locator: Locator): Locator {
        findChapterStart(locator)?.let { chapterStart ->
            return locator.copyWithLocations(
                otherLocations = locator.locations.otherLocations + mapOf(
                    "charEndOffsetInChapter" to chapterStart + 1
                ),
            )
        }
        return locator
    }

    /**
     * Built from ReadBook's stored progress, not from what the view currently shows.
     */
    override fun currentLocator(): Locator? {
        return TxtDocumentLocator(
            chapterIndex = ReadBook.durChapterIndex,
            charOffsetInChapter = ReadBook.durChapterPos,
        ).toReadiumLocator(publication)
    }

    override fun observeLocator(): StateFlow<TxtDocumentLocator> {
        return locatorFlow
    }

    override fun visibleLocator(): Locator? {
        return binding?.readView?.let {
            val textChapter = ReadBook.curTextChapter ?: return null

            val curPage = it.curVisiblePage
            val pos = TextPos(relativePagePos = 0, lineIndex = 0, columnIndex = 0)
            viewModel?.getLocatorAt(textChapter, curPage, pos)
        }
    }

    /**
     * Only updates ReadBook's progress and always returns true; the animated flag is not used.
     */
    override fun goToTxtDocumentLocator(locator: TxtDocumentLocator, animated: Boolean): Boolean {
        AppLog.info("goToTxtDocumentLocator: chapterIndex=${locator.chapterIndex}, charOffsetInChapter=${locator.charOffsetInChapter}")
        ReadBook.setProgress(locator.chapterIndex, locator.charOffsetInChapter)
        return true
    }

    /**
     * Missing location fields become -1 before the range is checked against the visible page. The
     * binding must exist, or requireBinding throws.
     */
    override fun isLocatorVisible(locator: Locator): Boolean {
        val chapterIndex = locator.locations.chapterIndex ?: -1
        val charOffsetInChapter = locator.locations.charOffsetInChapter ?: -1
        val charEndOffsetInChapter = locator.locations.charEndOffsetInChapter ?: -1
        val tdrg = TxtDocumentRangeLocator(
            chapterIndex = chapterIndex,
            charStartOffsetInChapter = charOffsetInChapter,
            charEndOffsetInChapter = charEndOffsetInChapter,
            highlight = locator.text.highlight,
        )
        val curPage = requireBinding().readView.curVisiblePage
        return ReadBook.isLocatorVisible(tdrg, curPage)
    }

    override fun setContentInsets(insets: TxtContentInsetsPx) {
        applyContentInsets(insets, force = false)
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        viewModel?.addDecorationListener(group, listener)
    }

    /**
     * An animated step goes through the page delegate and reports true even without a binding. A
     * non-animated step returns moveToPage's result, or false without a binding.
     */
    override fun goBackward(animated: Boolean): Boolean {
        return if (animated) {
            binding?.readView?.pageDelegate?.prevPage()
            true
        } else {
            binding?.readView?.moveToPage(PageDirection.PREV) ?: false
        }
    }

    override fun goForward(animated: Boolean): Boolean {
        return if (animated) {
            binding?.readView?.pageDelegate?.nextPage()
            true
        } else {
            binding?.readView?.moveToPage(PageDirection.NEXT) ?: false
        }
    }

    /**
     * The view model receives the settings first and the style is then redrawn; this must be
     * called while the view exists.
     */
    override fun applySettings(settings: LegadoTxtSettings) {
        viewModel?.applySettings(settings)
        requireBinding().readView.upStyle()
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        viewModel?.removeDecorationListener(listener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Not attached to the container, because the fragment manager adds the returned root
        // itself.
        binding = ReadViewBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    /**
     * Pairs with the ReadBook.register call made in onViewCreated.
     */
    override fun onDestroy() {
        super.onDestroy()
        ReadBook.unregister(readBookCallBack)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is released while the binding is still set; binding is cleared afterwards so
        // later callbacks see null.
        requireBinding().readView.release()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the global context used by the Legado helpers before any of them run.
        appCtx = view.context.applicationContext
        // Touch and page-edge callbacks are installed before ReadBook can start calling back.
        binding?.readView?.setReadViewCallback(gestureListener)
        binding?.readView?.setReadViewDependency(pageEdgeListener)
        ReadBook.register(readBookCallBack)

        val legacyDocument = getCurrentDocument()
        // Without a document, the activity is closed and the rest of the setup is skipped, so
        // viewModel stays null.
        if (legacyDocument == null) {
            AppLog.error("onViewCreated: currentLegadoDocument is null")
            requireActivity().finish()
            return
        }

        observeLiveEvents()

        // force is required here because ReadBookConfig may still hold insets from an earlier
        // setup.
        applyContentInsets(contentInsets, force = true)

        val factory = LegadoTxtViewModel.createFactory(
            application = requireActivity().application,
            publication = publication,
            legadoDocument = legacyDocument,
            initialTxtDocumentLocator = initialLocator,
            fontFamilies = fontFamilies,
            initialSettings = settings,
            navigatorListener = navigatorListener,
            inputListener = inputListener,
            applicationContext = applicationContext,
        )
        // Scoped to this fragment, so a recreated view receives the same model instance, and
        // initData runs again on every onViewCreated.
        val model = ViewModelProvider(this, factory).get(LegadoTxtViewModel::class.java)
        model.initData()
        viewModel = model
    }
}

/** Stands for "no position" where a TXT locator could not be mapped onto the publication. */
private fun emptyLocator(): Locator = Locator(href = Url("#")!!, mediaType = MediaType.TEXT)
