/*
 * Tracks the on-screen keyboard's visibility and height for an activity and reports changes to
 * registered listeners. A zero-width, full-height popup with adjust-resize input mode sits over
 * the content view, so the keyboard resizes it and fires its global layout listener. That
 * listener's computation, and an insets listener on the content view, both feed
 * dispatchKeyboardState. dispatchKeyboardState stores the last state and notifies only on change.
 * onResume attaches the insets listener and posts showing the popup; onPause removes the layout
 * listener, dismisses the popup and detaches the insets listener, so the two should be called in
 * pairs.
 */
package app.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.log.ReaderLogger
import com.blankj.utilcode.util.ScreenUtils
import com.solviria.app.core.R
import com.solviria.app.core.utils.SystemBarsUtils

class KeyboardHeightProvider(
    private val activity: Activity,
    private val shouldFitSystemWindows: Boolean = true,
) : PopupWindow(activity) {

    interface KeyboardHeightListener {
        fun onKeyboardHeightChanged(imeVisible: Boolean, imeHeight: Int)
    }

    companion object {
        private const val TAG = "KeyboardHeightProvider"
    }

    /**
     * Set to the activity's content view in onResume; it anchors the popup and receives the insets
     * listener.
     */
    private var insetsTarget: View? = null
    /**
     * Stops repeated onResume calls from re-registering the insets listener, and tells onPause
     * whether there is one to clear.
     */
    private var insetsListenerAttached: Boolean = false
    /**
     * Last dispatched state; starting at hidden and 0 means a first report of (false, 0) notifies
     * nobody.
     */
    private var imeVisible: Boolean = false
    private var imeHeight: Int = 0

    private val listeners = ArrayList<KeyboardHeightListener>()

    private val keyResizeContainer: View

    private val keyboardEnabled: Boolean = true

    init {
        // ========== popupWindow ==========
        contentView = View.inflate(activity, R.layout.core_keyboard_popup, null)
        keyResizeContainer = contentView.findViewById(R.id.keyResizeContainer)
        // Adjust-resize lets the keyboard shrink this popup window, and that layout change is what
        // triggers recomputation.
        softInputMode = (
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup from covering content, while full height leaves room for the
        // keyboard to resize it.
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
    }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        onGlobalLayout()
    }

    /**
     * Because keyboardEnabled is always true, the frame-based branch runs only when the decor view
     * has no root insets.
     */
    private fun computeKeyboardState() {
        ReaderLogger.debug(TAG, "computeKeyboardState")
        val screenOrientation = activity.resources.configuration.orientation
        val view = activity.window.decorView
        val insets = ViewCompat.getRootWindowInsets(view)

        val visibleNavigationBarHeight = SystemBarsUtils.getVisibleNavigationBarHeight(activity)

        val isIme: Boolean
        val heightDiff: Int
        if (keyboardEnabled && insets != null) {
            isIme = insets.isVisible(WindowInsetsCompat.Type.ime())
            // After subtracting the navigation bar this can go negative; the call at the end
            // clamps it to 0.
            var imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // 底部默认padding系统栏的情况下，减去底部导航栏高度，这样imeHeight就不会包含底部导航栏
            if (shouldFitSystemWindows) imeHeight -= visibleNavigationBarHeight
            heightDiff = imeHeight
        } else {
            // For example, with screen 2400, visible 1400, navigation bar 100 and status bar 80,
            // the difference is 820, above the 360 threshold, so the keyboard counts as shown.
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)

            val rootViewHeight = view.rootView.height
            val screenHeight = ScreenUtils.getScreenHeight()

            val visibleHeight = r.height()
            val statusBarHeight = SystemBarsUtils.getStatusBarHeight(activity)
            ReaderLogger.debug(TAG, "computeKeyboardState: rootViewHeight=$rootViewHeight, screenHeight=$screenHeight, visibleHeight=$visibleHeight, statusBarHeight=$statusBarHeight")

            // 减去状态栏（及导航栏）高度后可能为负数，取不小于 0 的值
            heightDiff = maxOf(
                (if (shouldFitSystemWindows) screenHeight - visibleHeight - visibleNavigationBarHeight
                else screenHeight - visibleHeight) - statusBarHeight,
                0
            )

            // 设置一个合理的阈值(此处为0.15 * 屏幕高度)，以避免错误显示
            isIme = heightDiff > screenHeight * 0.15
        }

        dispatchKeyboardState(isIme, if (heightDiff >= 0) heightDiff else 0)
    }

    private fun onGlobalLayout() {
        computeKeyboardState()
    }

    /**
     * Equal repeated reports are dropped, so listeners hear each distinct state once.
     */
    private fun dispatchKeyboardState(imeVisible: Boolean, imeHeight: Int) {
        if (imeVisible != this.imeVisible || imeHeight != this.imeHeight) {
            this.imeVisible = imeVisible
            this.imeHeight = imeHeight
            listeners.forEach {
                it.onKeyboardHeightChanged(imeVisible, imeHeight)
            }
        }
    }

    /**
     * Returns the insets unchanged so they still reach the view's children.
     */
    private fun onApplyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        val isIme = insets.isVisible(WindowInsetsCompat.Type.ime())

        val visibleNavigationBarHeight = SystemBarsUtils.getVisibleNavigationBarHeight(activity)

        // For example, an IME bottom of 900 with a 120 navigation bar gives 780; when hidden, 0
        // minus 120 clamps to 0.
        val heightDiff = maxOf(
            if (shouldFitSystemWindows) imeInsets.bottom - visibleNavigationBarHeight
            else imeInsets.bottom,
            0
        )

        dispatchKeyboardState(isIme, heightDiff)
        return insets
    }

    private fun showPopupWhenReady() {
        keyResizeContainer.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Without a window token the content view is not attached and the popup cannot show; it
        // stays hidden until a later onResume.
        if (!isShowing && insetsTarget?.windowToken != null) {
            showAtLocation(insetsTarget, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    /**
     * No duplicate check: a listener added twice is notified twice.
     */
    fun addListener(listener: KeyboardHeightListener) {
        listeners.add(listener)
    }

    fun onPause() {
        ReaderLogger.debug(TAG, "onPause")
        keyResizeContainer.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        dismiss()

        // 解绑 insets 监听
        if (insetsListenerAttached) {
            insetsTarget?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
            insetsListenerAttached = false
        }
    }

    fun onResume() {
        ReaderLogger.debug(TAG, "onResume")

        // 绑定 insets 监听
        val contentView = activity.findViewById<View>(android.R.id.content)
        insetsTarget = contentView
        if (insetsTarget != null && keyboardEnabled && !insetsListenerAttached) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView) { v, insets -> onApplyInsets(v, insets) }
            insetsListenerAttached = true
        }

        // 显示窗口
        insetsTarget?.let { target ->
            target.post { showPopupWhenReady() }
        }
    }

}
