/*
 * Builds the whole panel in code at construction: a vertical LinearLayout with the title bar on
 * top of the event list. The owner registers drag, minimize and close callbacks, pushes
 * WindowState through applyState and feeds events to logEvent. The panel does not move or remove
 * its window itself; it only reports drag deltas and button taps. destroy empties the list and
 * drops the callbacks.
 */
package debugpanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.window2.WindowState
import talverel.TalveRelInfo
import talverel.TrackerAdapter

/**
 * The floating CBAS debug panel: a title bar (drag it to move the panel; buttons to clear the
 * list, minimize and close) above the list of tracked events. Events are listed while
 * collecting ([WindowState.isCollecting]) and the list follows the newest one when auto-scroll is on.
 */
class FloatingPanel(private val context: Context) {

    private val adapter = TrackerAdapter()
    private var state = WindowState()
    private var onDrag: ((Float, Float) -> Unit)? = null
    private var onMinimize: (() -> Unit)? = null
    private var onDestroy: (() -> Unit)? = null

    /**
     * Declared before panelView because property initializers run in order, and panelView adds
     * this view while it is being built.
     */
    private val recyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        // Qualified because inside apply, plain adapter would name the RecyclerView's own
        // property.
        adapter = this@FloatingPanel.adapter
        // The list height is fixed at a third of the screen height in pixels.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (context.resources.displayMetrics.heightPixels / 3))
    }

    private val panelView: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.argb(0xDD, 0x22, 0x22, 0x22))
        addView(createTitleBar())
        addView(recyclerView)
    }

    fun setOnDrag(action: (Float, Float) -> Unit) { onDrag = action }

    fun setOnMinimize(action: () -> Unit) { onMinimize = action }

    fun setOnDestroy(action: () -> Unit) { onDestroy = action }

    fun getPanelView(): View = panelView

    /** The panel view while it is in a window, else null. */
    fun getFloatingView(): View? = panelView.takeIf { it.isAttachedToWindow }

    fun applyState(newState: WindowState) {
        state = newState
        // GONE hides the panel without detaching it. The stored state still decides what logEvent
        // accepts.
        panelView.visibility = if (newState.shouldShowDebugWindow) View.VISIBLE else View.GONE
    }

    fun logEvent(record: TalveRelInfo) {
        // Events arriving while not collecting are dropped, not buffered for later.
        if (!state.isCollecting) return
        adapter.addTracker(record)
        // Scrolls to the last index; after the fifth event itemCount is 5, so it scrolls to
        // position 4.
        if (state.isAutoScroll) recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    fun destroy() {
        adapter.clearTrackers()
        onDrag = null
        onMinimize = null
        onDestroy = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createTitleBar(): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(Button(context).apply { text = "Clear"; setOnClickListener { adapter.clearTrackers() } })
        addView(Button(context).apply { text = "—"; setOnClickListener { onMinimize?.invoke() } })
        addView(Button(context).apply { text = "×"; setOnClickListener { onDestroy?.invoke() } })
        // Shared by every touch event on the title bar and reset on each ACTION_DOWN.
        var lastX = 0f
        var lastY = 0f
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lastX = event.rawX; lastY = event.rawY }
                MotionEvent.ACTION_MOVE -> {
                    // Deltas are taken from the previous event. A down at rawX 100 then moves to
                    // 130 and 140 report 30 and then 10.
                    onDrag?.invoke(event.rawX - lastX, event.rawY - lastY)
                    lastX = event.rawX; lastY = event.rawY
                }
            }
            // Consuming every event, including ACTION_DOWN, is what makes the following
            // ACTION_MOVE events reach this listener.
            true
        }
    }
}
