/*
 * Lets the user edit a text selection on ReadView's three pages. Touches on the left and right
 * handles move the selection's start or end and show a magnifier at the finger. While the finger
 * stays within the edge threshold of the page's top or bottom, a per-frame runnable keeps calling
 * extendSelectionEdge. Lifting a handle, or ending a long-press drag, hides the magnifier and
 * passes the selected text with its chapter offsets to the selection adapter. The flags
 * readerGestureActive, selectionStartedInGesture and selectionDragging tie the host's gesture
 * calls together, and release() detaches every listener and the magnifier trigger.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import magnifier.DefaultSelectionMagnifier
import magnifier.SelectionMagnifier

/**
 * 选区控制器：管理选区编辑（拖拽手柄、放大镜、边缘驱动）+ 文字操作菜单触发。
 */
class NativeSelectionController(
    private val hostView: FrameLayout,
    private val readView: ReadView,
    internal var selectionAdapter: NativeSelectionAdapter? = null,
) {
    /**
     * Works in hostView coordinates, so showMagnifier converts raw screen positions before each
     * show call.
     */
    private val magnifier: SelectionMagnifier = DefaultSelectionMagnifier(hostView)
    /**
     * True while edgeDriveRunnable is posted. startEdgeDrive checks it so that only one frame
     * chain runs, and the runnable stops reposting once it turns false.
     */
    private var edgeDriveActive = false
    private var edgeDriveCursorView: View? = null
    /**
     * Direction is 1 near the bottom edge, -1 near the top and 0 when not driving. Endpoint is -1
     * for the left handle, 1 for the right and 0 otherwise.
     */
    private var edgeDriveDirection: Int = 0
    private var edgeDriveEndpoint: Int = 0
    /**
     * These hold the last raw screen position from ACTION_MOVE. The runnable reuses them each
     * frame, since no new move event may arrive while the finger rests at the edge.
     */
    private var edgeDriveLastRawX = 0f
    private var edgeDriveLastRawY = 0f

    // Keeps extending the selection every frame while a handle is held near the top or bottom edge.
    private val edgeDriveRunnable = object : Runnable {
        override fun run() {
            if (!edgeDriveActive) return
            val cursorView = edgeDriveCursorView
            // A missing handle, an ended selection or a zero direction ends the chain without
            // reposting.
            if (cursorView == null || !readView.isSelecting || edgeDriveDirection == 0) {
                edgeDriveActive = false
                return
            }
            // The page's screen location is read again each frame to turn the stored raw position
            // into page coordinates.
            readView.curPage.getLocationOnScreen(pageLocation)
            val x = edgeDriveLastRawX - pageLocation[0]
            val y = edgeDriveLastRawY - pageLocation[1]
            val threshold = readView.selectionEdgeFlipThresholdPx
            val pageH = readView.curPage.height
            // Intensity is how far the finger is past the threshold line, as a fraction of the
            // threshold. For example, with threshold 60, page height 1000 and y 970 driving down,
            // dist is 970 - 940 = 30, giving 0.5. A zero threshold or a page of zero height gives
            // 0.
            val intensity = if (threshold > 0f && pageH > 0) {
                val d = edgeDriveDirection
                val dist = if (d > 0) y - (pageH - threshold) else threshold - y
                (dist / threshold)
            } else 0f
            readView.extendSelectionEdge(edgeDriveDirection, edgeDriveEndpoint, intensity)
            // After extending, the handle's cursor is moved to the stored finger position, as it
            // would be on a real move event.
            applySelectionMove(cursorView, x, y)
            showMagnifier(edgeDriveLastRawX, edgeDriveLastRawY)
            // Reposting on the next animation frame keeps the drive going until stopEdgeDrive
            // removes the callback or the checks above end it.
            hostView.postOnAnimation(this)
        }
    }

    // ─── 手柄触摸 ──────────────────────────────────────────────

    private val cursorTouchListener = View.OnTouchListener { view, event ->
        if (!readView.isSelecting) return@OnTouchListener false
        // With nothing selected the listener returns false, so the touch goes elsewhere. Every
        // other case returns true and keeps the gesture on the handle.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops parent views from intercepting the rest of this gesture.
                view.parent?.requestDisallowInterceptTouchEvent(true)
                showMagnifier(event.rawX, event.rawY)
                // The adapter is told to step the menu aside for the drag. showTextActionMenu on
                // ACTION_UP reports the selection again.
                selectionAdapter?.notifySelectionMenuTransientDismiss()
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // Raw coordinates become curPage-local: a page at screen (0, 200) and a touch at
                // raw (150, 700) give (150, 500).
                readView.curPage.getLocationOnScreen(pageLocation)
                val x = event.rawX - pageLocation[0]
                val y = event.rawY - pageLocation[1]
                // Stored for edgeDriveRunnable, which goes on using them while the finger holds
                // still.
                edgeDriveLastRawX = event.rawX
                edgeDriveLastRawY = event.rawY
                val pageH = readView.curPage.height
                if (pageH > 0) {
                    val threshold = readView.selectionEdgeFlipThresholdPx
                    // With threshold 60 and page height 1000, y above 940 gives 1 and y below 60
                    // gives -1. The bottom band is tested first, so it wins where the two bands
                    // overlap.
                    val direction = when {
                        y > pageH - threshold -> 1
                        y < threshold -> -1
                        else -> 0
                    }
                    readView.setEdgeScrollActive(direction != 0)
                    // Only curPage's handles map to an endpoint. A handle of prevPage or nextPage
                    // gives 0.
                    val endpoint = when (view) {
                        readView.curPage.cursorLeft -> -1
                        readView.curPage.cursorRight -> 1
                        else -> 0
                    }
                    // Leaving the edge bands stops the frame loop at once. Staying inside them
                    // only updates the running loop's direction and endpoint.
                    if (direction != 0) startEdgeDrive(view, direction, endpoint) else stopEdgeDrive()
                }
                applySelectionMove(view, x, y)
                showMagnifier(event.rawX, event.rawY)
                true
            }

            // Up and cancel are handled alike: the drive stops, the magnifier hides and the menu
            // is offered for the current selection.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                stopEdgeDrive()
                readView.curPage.clearSelection()
                dismissMagnifier()
                showTextActionMenu()
                true
            }

            else -> true
        }
    }

    private val pageLocation = IntArray(2)
    private val hostLocation = IntArray(2)

    init {
        // ReadView shows the magnifier at a raw position, or dismisses it by passing nulls.
        readView.setSelectionMagnifierTrigger { rawX, rawY ->
            if (rawX != null && rawY != null) showMagnifier(rawX, rawY)
            else dismissMagnifier()
        }
        // The handles of all three pages share one listener, which tells them apart by view
        // identity.
        listOf(readView.curPage, readView.prevPage, readView.nextPage).forEach { page ->
            page.cursorLeft.setOnTouchListener(cursorTouchListener)
            page.cursorRight.setOnTouchListener(cursorTouchListener)
        }
        updateCursorParams()
    }

    // ─── 选区编辑 ──────────────────────────────────────────────

    private fun applySelectionMove(cursorView: View, localX: Float, localY: Float) {
        // The left handle moves the start cursor and the right handle moves the end cursor. When
        // curPage's reverse flag for a handle is set, that handle moves the other cursor instead.
        // Views that are not curPage handles are ignored.
        when (cursorView) {
            readView.curPage.cursorLeft -> {
                if (!readView.curPage.reverseStartCursor) readView.curPage.moveStartCursor(localX, localY)
                else readView.curPage.moveEndCursor(localX, localY)
            }
            readView.curPage.cursorRight -> {
                if (readView.curPage.reverseEndCursor) {
                    readView.curPage.moveStartCursor(localX, localY)
                } else {
                    readView.curPage.moveEndCursor(localX, localY)
                }
            }
        }
    }

    // ─── 放大镜 ────────────────────────────────────────────────

    private fun dismissMagnifier() { magnifier.dismiss() }

    private fun showMagnifier(rawX: Float, rawY: Float) {
        hostView.getLocationOnScreen(hostLocation)
        // The magnifier expects hostView-local coordinates, so the host's screen position is
        // subtracted first.
        magnifier.show(rawX - hostLocation[0], rawY - hostLocation[1])
    }

    private fun startEdgeDrive(cursorView: View, direction: Int, endpoint: Int) {
        edgeDriveCursorView = cursorView
        edgeDriveDirection = direction
        edgeDriveEndpoint = endpoint
        // The handle, direction and endpoint are updated on every call, so the next frame uses the
        // latest values. Only the first call posts the runnable.
        if (edgeDriveActive) return
        edgeDriveActive = true
        hostView.postOnAnimation(edgeDriveRunnable)
    }

    private fun stopEdgeDrive() {
        edgeDriveActive = false
        edgeDriveCursorView = null
        edgeDriveDirection = 0
        // Clearing the flag and removing the pending callback stop the loop, and an already queued
        // run returns at its first check.
        hostView.removeCallbacks(edgeDriveRunnable)
    }

    // ─── 公开 API ──────────────────────────────────────────────

    fun onCancelSelect() {
        // Hides the handles on all three pages. The selection itself is cleared elsewhere;
        // onReaderGestureIntercepted calls readView.clearSelection before this.
        listOf(readView.curPage, readView.prevPage, readView.nextPage).forEach { page ->
            page.cursorLeft.visibility = View.INVISIBLE
            page.cursorRight.visibility = View.INVISIBLE
        }
        dismissMagnifier()
        selectionAdapter?.onSelectionCancelled()
    }

    fun release() {
        // Undoes what init set up, removing the magnifier trigger and every handle listener.
        stopEdgeDrive()
        readView.setSelectionMagnifierTrigger(null)
        listOf(readView.curPage, readView.prevPage, readView.nextPage).forEach { page ->
            page.cursorLeft.setOnTouchListener(null)
            page.cursorRight.setOnTouchListener(null)
        }
        dismissMagnifier()
    }

    fun setSelectionAdapter(adapter: NativeSelectionAdapter?) {
        selectionAdapter = adapter
    }

    fun showTextActionMenu() {
        // The selection is reported only when text exists, an adapter is set and a chapter context
        // exists.
        val text = readView.selectText
        if (text.isEmpty()) return
        val adapter = selectionAdapter ?: return
        val chapterContext = readView.curPage.contentTextView.selectionChapterContext
        if (chapterContext == null) {
            Log.w(TAG, "Skip selection menu for cross-chapter selection")
            return
        }
        // The char range is inclusive, so it becomes an exclusive end: 10..14 gives start 10 and
        // end 15, which is five characters.
        val range = readView.selectCharOffsetRangeInChapter
        val chapterStart = range.first
        val chapterEndExclusive = range.last + 1
        adapter.onSelectionCompleted(
            chapterIndex = chapterContext.chapterIndex,
            selectStartPos = chapterStart,
            selectEndPos = chapterEndExclusive,
            selectedText = text,
            chapterFullText = chapterContext.chapter.content,
            translationSelectionRange = readView.translationSelectionRange,
            translationSelectionCoverage = readView.translationSelectionCoverage,
        )
    }

    fun upSelectedEnd(x: Float, bottom: Float) {
        val cursorView = readView.curPage.cursorRight
        // The right handle is centred on (x, bottom). It is hidden when selectEnd.relativePagePos
        // is above 0, unless ReadView allows off-page cursors.
        val pagePos = readView.curPage.contentTextView.selectEnd.relativePagePos
        if (readView.allowsOffPageCursor || pagePos <= 0) {
            cursorView.x = x - cursorView.width / 2f
            cursorView.y = bottom - cursorView.height / 2f
            cursorView.visibility = View.VISIBLE
        } else {
            cursorView.visibility = View.INVISIBLE
        }
    }

    fun upSelectedStart(x: Float, bottom: Float, top: Float) {
        val cursorView = readView.curPage.cursorLeft
        // The left handle is centred on x and on the line's middle, (top + bottom) / 2. It is
        // hidden when relativePagePos is below 0, unless off-page cursors are allowed.
        val pagePos = readView.curPage.contentTextView.selectStart.relativePagePos
        if (readView.allowsOffPageCursor || pagePos >= 0) {
            cursorView.x = x - cursorView.width / 2f
            cursorView.y = (top + bottom) / 2f - cursorView.height / 2f
            cursorView.visibility = View.VISIBLE
        } else {
            cursorView.visibility = View.INVISIBLE
        }
    }

    fun updateCursorParams() {
        // Text size is floored at 12 and scaled by density. Size 18 at density 2.5 gives a 45 px
        // stem and a 12.15 px circle radius.
        val textSize = ReaderStyleConfig.textSize.coerceAtLeast(12)
        val density = hostView.context.resources.displayMetrics.density
        val stemHeight = textSize * density
        val circleRadius = stemHeight * 0.27f
        listOf(readView.curPage, readView.prevPage, readView.nextPage).forEach { page ->
            page.cursorLeft.circleRadius = circleRadius
            page.cursorLeft.stemHeight = stemHeight
            page.cursorRight.circleRadius = circleRadius
            page.cursorRight.stemHeight = stemHeight
        }
    }

    // Selection made by ReadView's long press (the host's touch listener feeds the gesture)

    private var readerGestureActive = false
    /**
     * Set when a long-press selection starts during an active host gesture, so
     * notifyInterceptedSelectionIfNeeded shows the menu once that gesture ends.
     */
    private var selectionStartedInGesture = false
    /**
     * True from the long-press selection until touch up. Only then do touch moves drag the end
     * cursor.
     */
    private var selectionDragging = false

    /** A long press on ReadView selected text: the end follows the finger until it lifts. */
    fun onSelectionStartedFromReadView() {
        selectionDragging = true
        selectionStartedInGesture = readerGestureActive
        selectionAdapter?.notifySelectionMenuTransientDismiss()
    }

    fun onTextSelectionTouchDown(x: Float, y: Float) {
        // A new touch-down ends any earlier drag, so moves do nothing until the next long-press
        // selection.
        selectionDragging = false
    }

    /** While the long-press selection is dragged, its end moves to ([x], [y]) (ReadView coordinates). */
    fun onTextSelectionTouchMove(x: Float, y: Float) {
        if (!selectionDragging || !readView.isSelecting) return
        // Subtracting the page's left and top inside ReadView makes the point curPage-local.
        readView.curPage.moveEndCursor(x - readView.curPage.left, y - readView.curPage.top)
    }

    fun onTextSelectionTouchUp() {
        // Without a drag in progress, a plain touch up shows no menu.
        if (!selectionDragging) return
        selectionDragging = false
        selectionStartedInGesture = false
        dismissMagnifier()
        showTextActionMenu()
    }

    fun hasTextSelection(): Boolean = readView.isSelecting

    /** A tap at ([x], [y]) (host coordinates) on a handle or on the selected text reaches the page. */
    fun shouldPassThroughTap(x: Float, y: Float, rv: ReadView): Boolean {
        val page = rv.curPage
        // The tap is first made page-local. It is then tested against the bounds of each visible
        // handle, where the right and bottom edges are excluded. It is also tested against each
        // selected line, from the line's top to its bottom and from the first selected column's
        // start to the last one's end, with all ends included.
        val localX = x - page.left
        val localY = y - page.top
        val onHandle = listOf(page.cursorLeft, page.cursorRight).any {
            it.visibility == View.VISIBLE && localX >= it.x && localX < it.x + it.width && localY >= it.y && localY < it.y + it.height
        }
        if (onHandle) return true
        return page.contentTextView.selectedLines().any { (line, columns) ->
            localY >= line.lineTop && localY <= line.lineBottom &&
                localX >= line.columns[columns.first].start && localX <= line.columns[columns.last].end
        }
    }

    fun setReaderGestureActive(active: Boolean) {
        readerGestureActive = active
    }

    /** The finger lifted after a gesture that selected text: the text action menu is shown once. */
    fun notifyInterceptedSelectionIfNeeded() {
        if (!selectionStartedInGesture) return
        // Clearing the flag makes this one-shot: a second call for the same gesture returns at
        // once.
        selectionStartedInGesture = false
        selectionDragging = false
        dismissMagnifier()
        if (readView.isSelecting) showTextActionMenu()
    }

    /**
     * The selection layer took a gesture over the page: while it goes on (a drag) the menu steps
     * aside; once it has ended (a tap away from the selection) the selection and its menu are cleared.
     */
    fun onReaderGestureIntercepted() {
        // While the gesture is still active, only the menu is set aside. Otherwise the selection
        // is cleared and onCancelSelect hides the handles and magnifier.
        if (readerGestureActive) {
            selectionAdapter?.notifySelectionMenuTransientDismiss()
            return
        }
        readView.clearSelection()
        onCancelSelect()
    }

    private companion object {
        private const val TAG = "NativeSelectionController"
    }
}
