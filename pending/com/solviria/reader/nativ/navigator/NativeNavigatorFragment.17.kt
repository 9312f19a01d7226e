package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import app.book.ReadBookHolder
import app.color.FootnoteRouteEntry
import app.reader.engine.ReaderEngineState
import app.translation.NativeTranslationSnapshot
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.online.OnlineBookSource
import com.solviria.reader.nativ.online.OnlineChapterNavigation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator

class NativeNavigatorFragment :
        NavigatorFragment(),
        h_2,
        a_2 {

    private var bookFilePath: String? = null
    private var currentBook: Book? = null
    private var epubSessionId: Long? = null

    @Volatile
    private var initialContentChapter: TextChapter? = null
    private var initialContentLoadJob: Job? = null

    @Volatile
    private var initialRestoreCompleted = false
    private var initialTextChapter: TextChapter? = null
    private var lastRestorableLocator: Locator? = null
    private var onlineChapterNavigation: OnlineChapterNavigation? = null
    private var onlineChapterSource: OnlineBookSource? = null
    private var pendingInitialStyleRefresh = false
    private var pendingTranslationSnapshot: NativeTranslationSnapshot? = null
    private var progressPersistJob: Job? = null
    private var readView: ReadView? = null
    private var rootWrapper: FrameLayout? = null
    private var selectionController: NativeSelectionController? = null
    private var shortBookExactPaginationJob: Job? = null
    private var translationRelayoutDebounceJob: Job? = null
    private var translationScrollActive = false
    private var viewportRelayoutJob: Job? = null

    @Volatile
    private var translationSnapshot = NativeTranslationSnapshot()
    private val _currentLocator = MutableStateFlow<Locator?>(null)
    private val viewportState: NativeViewportState
    private val viewportLayoutListener: View.OnLayoutChangeListener
    /**
     * A value of -1 means no short-book exact pagination is centred on a chapter.
     */
    private var shortBookExactPaginationCenterIndex = -1
    private val stablePageCountController: StablePageCountController
    private val readBookCallBack: ReadBookCallBack

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // A session is opened per view creation. onDestroy closes it with the same id, and
        // onDestroyView checks it to decide whether the shared book state still belongs here.
        bookFilePath?.let { epubSessionId = EpubFile.openSession(it) }
        // Reset app-level reader singletons that hold a previous book's state.
        ReadBookHolder.callBack            = null
        ReadBookHolder.book                  = null
        ReadBookHolder.clearBookData()
        ReadBookHolder.durChapterIndex      = 0
        ReadBookHolder.durPageIndex         = 0
        ReadBookHolder.durChapterPos        = 0
        ReadBookHolder.durChapterOffset      = 0
        ReadBookHolder.chapterList           = null
        ReaderEngineState.reset()
        Log.d("NativeBoot",
            "NativeNavigatorFragment.onCreateView begin hostIsCallback=${requireActivity() is ReadView.ReadViewCallback}")
        val rv = ReadView(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            onScrollAnimationStateChanged =
                    ReadView.OnScrollAnimationStateChangedListener {
                        // A translation relayout deferred during scrolling is applied only once
                        // the scroll animation has stopped.
                        if (translationSnapshot.active && !it) {
                            flushPendingTranslationRelayout()
                        }
                    }
            onTextSelectionStarted = {
                selectionController?.onSelectionStartedFromReadView()
            }
        }
        readView = rv
        val touchTouchSlop =
                android.view.ViewConfiguration.get(requireContext()).scaledTouchSlop
        var touchDownX = 0f
        var touchDownY = 0f
        var touchIsScroll = false
        rv.setOnTouchListener { view, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                    touchIsScroll = false
                    selectionController?.onTextSelectionTouchDown(event.x, event.y)
                    false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = Math.abs(event.x - touchDownX)
                    val dy = Math.abs(event.y - touchDownY)
                    // MOVE events are forwarded to the scroll detector only until a scroll is
                    // recognised, and only once the finger has moved past the touch slop.
                    // Returning false keeps ReadView's own handling of the event.
                    if (!touchIsScroll && (dx > touchTouchSlop || dy > touchTouchSlop)) {
                        // Feed MOVE to ReadView so GestureDetector can detect scroll
                        touchIsScroll = rv.scrollDetector.onTouchEvent(event)
                    }
                    selectionController?.onTextSelectionTouchMove(event.x, event.y)
                    false
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    // After a scroll, UP only ends the text selection gesture. Otherwise the UP is
                    // treated as a tap and handed to the GestureDetector, whose result decides
                    // whether the event is consumed.
                    if (touchIsScroll) {
                        selectionController?.onTextSelectionTouchUp()
                        false
                    } else {
                        android.util.Log.w(
                                "TapToPage",
                                "Delivering tap to GestureDetector"
                        )
                        val handled = rv.scrollDetector.onTouchEvent(event)
                        android.util.Log.w("TapToPage", "GestureDetector handled=$handled")
                        handled
                    }
                }
                else -> false
            }
        }
        activeReadView = rv
        val wrapper = TouchInterceptingFrameLayout(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // While text is selected, the wrapper intercepts touches so they go to the selection
            // instead of turning pages.
            shouldInterceptProvider = { selectionController?.hasTextSelection() == true }
            shouldPassThroughTapProvider = { x, y ->
                activeSelectionController?.shouldPassThroughTap(x, y, rv) == true
            }
            onTouchStateChanged = { active ->
                selectionController?.setReaderGestureActive(active)
                if (!active) {
                    selectionController?.notifyInterceptedSelectionIfNeeded()
                }
            }
            onIntercepted = {
                selectionController?.onReaderGestureIntercepted()
            }
            addView(rv)
        }
        Log.d(
            "NativeBoot",
            "NativeNavigatorFragment.onCreateView ReadView created hash=${System.identityHashCode(rv)} wrapped"
        )
        val linkClickHandler = { linkType: LinkType, url: String, radius: Int, color: String ->
            handleLinkClick(linkType, url, radius, color)
        }
        // All three page views (previous, current, next) get the same listeners, because a page
        // view can become the current page after a turn.
        rv.curPage.contentTextView.setLinkClickListener(linkClickHandler)
        rv.prevPage.contentTextView.setLinkClickListener(linkClickHandler)
        rv.nextPage.contentTextView.setLinkClickListener(linkClickHandler)
        val decorationTapListener = { id: String, anchor: Rect ->
            routeDecorationTap(id, anchor)
        }
        rv.curPage.contentTextView.setDecorationTapListener(decorationTapListener)
        rv.prevPage.contentTextView.setDecorationTapListener(decorationTapListener)
        rv.nextPage.contentTextView.setDecorationTapListener(decorationTapListener)
        val retryListener = { batchId: String ->
            retryTranslationBatch(batchId)
        }
        rv.curPage.contentTextView.setTranslationRetryListener(retryListener)
        rv.prevPage.contentTextView.setTranslationRetryListener(retryListener)
        rv.nextPage.contentTextView.setTranslationRetryListener(retryListener)
        val translationProvider = { chapterIndex: Int, paragraphIndex: Int ->
            translationStateFor(chapterIndex, paragraphIndex)
        }
        rv.curPage.contentTextView.setTranslationStateProvider(translationProvider)
        rv.prevPage.contentTextView.setTranslationStateProvider(translationProvider)
        rv.nextPage.contentTextView.setTranslationStateProvider(translationProvider)
        val footnoteTapListener = { tapX: Int, tapY: Int, entry: FootnoteRouteEntry, anchor: Rect ->
            showInternalFootnotePopup(tapX, tapY, entry, anchor)
        }
        rv.curPage.contentTextView.setRoutedFootnoteTapListener(footnoteTapListener)
        rv.prevPage.contentTextView.setRoutedFootnoteTapListener(footnoteTapListener)
        rv.nextPage.contentTextView.setRoutedFootnoteTapListener(footnoteTapListener)
        rootWrapper = wrapper
        installSelectionController()
        return wrapper
    }

    override fun onDestroyView() {
        readView?.curPage?.contentTextView?.removeOnLayoutChangeListener(viewportLayoutListener)
        viewportRelayoutJob?.cancel()
        viewportRelayoutJob = null
        viewportState.reset()
        initialTextChapter?.cancelLayout()
        initialTextChapter = null
        pendingInitialStyleRefresh = false
        initialRestoreCompleted = false
        initialContentLoadJob?.cancel()
        initialContentLoadJob = null
        initialContentChapter?.cancelLayout()
        initialContentChapter = null
        onlineChapterNavigation?.cancel()
        onlineChapterNavigation = null
        // The chapter-list listener captures this fragment, so it is detached to avoid updates
        // reaching a destroyed view.
        onlineChapterSource?.chapterList?.onChapterListChanged = null
        clearTranslationChapterCache()
        translationSnapshot = NativeTranslationSnapshot()
        translationRelayoutDebounceJob?.cancel()
        translationRelayoutDebounceJob = null
        pendingTranslationSnapshot = null
        translationScrollActive = false
        cancelCurrentChapterRelayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        shortBookExactPaginationCenterIndex = -1
        // The callback is compared by identity so a newer fragment's callback, registered after
        // this one, is not removed.
        if (ReadBookHolder.callBack === readBookCallBack) {
            ReadBookHolder.callBack = null
        }
        ReaderEngineState.setPageChangeCallback(null)
        // Only clear the shared ReadBook state when it still holds this fragment's book.
        val currentBook = currentBook
        val sessionStillOpen = bookFilePath?.let { path ->
            EpubFile.isSessionActive(path, epubSessionId)
        } ?: true
        val bookStillOpen = currentBook?.let { book ->
            ReadBookHolder.book?.bookUrl == book.bookUrl && sessionStillOpen
        } ?: false
        if (currentBook != null && bookStillOpen) {
            ReadBookHolder.book = null
            ReadBookHolder.clearBookData()
            ReadBookHolder.durChapterIndex = 0
            ReadBookHolder.durPageIndex    = 0
            ReadBookHolder.durChapterPos   = 0
            ReadBookHolder.durChapterOffset = 0
            ReadBookHolder.chapterList     = null
            ReaderEngineState.reset()
            Log.d("NativeBoot",
                "NativeNavigatorFragment.onDestroyView cleared ReadBook + CSS tables for ${currentBook.bookUrl}")
        }
        // activeReadView and activeSelectionController live in the companion object and are shared
        // across instances. They are cleared only when they still point at this fragment's
        // objects.
        if (activeReadView === readView) {
            activeReadView = null
        }
        val selectionController = selectionController
        selectionController?.release()
        this.selectionController = null
        if (activeSelectionController === selectionController) {
            activeSelectionController = null
        }
        rootWrapper = null
        readView = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        progressPersistJob?.cancel()
        // runBlocking holds the main thread until the read record is written, so progress is saved
        // before the process can be killed in the background. The pending debounced write is
        // cancelled first to avoid a duplicate write.
        runBlocking { persistReadRecord() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a locator recorded as restorable is saved. If none exists, nothing is written to
        // the bundle.
        lastRestorableLocator?.let { outState.putParcelable("native_current_locator", it) }
    }

    override fun onStop() {
        super.onStop()
        progressPersistJob?.cancel()
        // onStop repeats the synchronous write so progress changed between onPause and onStop is
        // also saved.
        runBlocking { persistReadRecord() }
    }

    override fun onDestroy() {
        bookFilePath?.let { path ->
            epubSessionId?.let { sessionId ->
                EpubFile.closeSession(path, sessionId)
                // The id is cleared so the session cannot be closed twice.
                epubSessionId = null
            }
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attach viewport layout listener
        val rv = readView
        if (rv != null) {
            val ctv = rv.curPage.contentTextView
            if (ctv != null) {
                ctv.addOnLayoutChangeListener(viewportLayoutListener)
            }
        }
        // Register for online chapter list updates
        onlineChapterSource?.chapterList?.onChapterListChanged = {
            if (isAdded && view != null) viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                updateNavigationButtons()
            }
        }
        // Register the page change callback
        ReaderEngineState.setPageChangeCallback { chapterIndex, pageIndex, resetPageOffset ->
            if (!isAdded || readView == null) return@setPageChangeCallback
            if (view == null) return@setPageChangeCallback
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                // Navigation buttons are refreshed only when the reported chapter differs from the
                // engine's current chapter. Progress is persisted on every page change.
                if (chapterIndex != ReaderEngineState.engineChapterIndex) {
                    updateNavigationButtons()
                }
                persistProgressAfterOwnedScroll()
            }
        }
        val readView = readView
        val bookFilePath = bookFilePath
        Log.d("NativeBoot",
            "NativeNavigatorFragment.onViewCreated rvNull=${readView == null} pathNull=${bookFilePath == null} path=$bookFilePath savedInstanceState=${savedInstanceState != null}")
        if (readView != null && bookFilePath != null) {
            Log.d("NativeBoot",
                "NativeNavigatorFragment.onViewCreated scheduling initReadBookAndLoadFirstChapter via contentTextView.doOnLayout")
            // Open the book only once the ContentTextView has been laid out.
            val ctv = readView.curPage.contentTextView
            // The book is opened only after the ContentTextView has real dimensions, because
            // pagination needs a measured width and height. A zero-size view would lay out pages
            // incorrectly.
            ctv.doOnLayout {
                Log.d("NativeBoot",
                    "NativeNavigatorFragment.onViewCreated ctv.doOnLayout fired rv=${readView.width}x${readView.height} ctv=${ctv.width}x${ctv.height}")
                initialRestoreCompleted = false
                // This runs on the fragment's lifecycleScope, not the view's, so it is held in
                // initialContentLoadJob and cancelled explicitly in onDestroyView. Failures are
                // logged rather than rethrown, leaving the view empty instead of crashing.
                initialContentLoadJob = lifecycleScope.launch {
                    try {
                        initReadBookAndLoadFirstChapter()
                        // The view may have been destroyed while the chapter loaded, so view-bound
                        // UI work is skipped in that case.
                        if (isAdded && view != null) {
                            updateNavigationButtons()
                            publishViewportSnapshot()
                        }
                    } catch (e: Exception) {
                        Log.e("NativeBoot", "initReadBookAndLoadFirstChapter failed", e)
                    }
                }
            }
        } else {
            val hasSavedState = savedInstanceState != null
            Log.w("NativeBoot",
                "NativeNavigatorFragment.onViewCreated cannot initReadBook (rv=$readView path=$bookFilePath savedInstanceState=$hasSavedState)")
        }
        // Debounced progress persistence
        _currentLocator.drop(1).debounce(500).onEach { persistReadRecord() }.launchIn(lifecycleScope)
    }

    fun pageStartOffset(chapterIndex: Int): Int {
        return stablePageCountController.pageStartOffset(chapterIndex)
    }

    companion object {
        private var activeReadView: ReadView? = null
        private var activeSelectionController: NativeSelectionController? = null
    }

}
