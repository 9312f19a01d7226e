/*
 * Manages a debug overlay made of a FloatingPanel window and a DragHandleOverlay icon, and
 * forwards logged events into the panel. create registers the controller with EventLogDispatcher
 * and builds both parts, and their callbacks drive moveBy, minimize, destroy and applyState. The
 * shared WindowState decides what is visible: applyState stores it, passes it to the panel and
 * shows or hides the icon. show asks for overlay permission first, then addView attaches the panel
 * to the WindowManager once; later calls only change state. destroy removes the view, releases
 * both parts and clears initialized, after which checkInitialized throws.
 */
package com.zenvivo.symevan.ui.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import debugpanel.FloatingPanel
import com.zenvivo.symevan.utils.EventLogDispatcher
import tracking2.EventLogger
import talverel.TalveRelInfo as EventRecord
import app.overlay.DragHandleOverlay
import app.window.WindowParamsFactory
import app.window2.WindowState

/**
 * 调试窗口控制器
 * 负责调试面板 [FloatingPanel] 与提示球 [DragHandleOverlay] 的显示和切换,
 * 状态变化统一经 [applyState] 驱动这两个部件。
 *
 * 状态切换:
 *   提示球回调       → 显示面板,隐藏提示球
 *   PANEL.onMinimize → 隐藏面板,显示提示球
 *   PANEL.onDestroy  → 移除面板并释放各组件
 */
class CBASDebugWindowController private constructor(
    private val context: Context
) : EventLogger {

    companion object {
        /**
         * Passing applicationContext means the windows, the permission intent and the settings
         * check all use the application context rather than the caller's.
         */
        fun create(context: Context): CBASDebugWindowController =
            CBASDebugWindowController(context.applicationContext)
    }

    // ── 委托组件 ──────────────────────────────────────────────
    private var windowManager: WindowManager? =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var floatingPanel: FloatingPanel? = null   // 调试面板
    private var overlayHelper: DragHandleOverlay? = null   // 提示球

    // ── 状态 ──────────────────────────────────────────────────
    private var layoutParams: WindowManager.LayoutParams? = null
    private var initialized = false
    /**
     * The default state counts as hidden; show returns early once shouldShowDebugWindow is true.
     */
    private var state = WindowState()

    init {
        // logEvent uses a null-safe call on floatingPanel, so events that arrive after destroy are
        // dropped.
        EventLogDispatcher.addLogger(this)
        initComponents()
    }

    private fun checkInitialized() {
        check(initialized) { "WindowController未初始化，请先调用setup方法" }
    }

    private fun canDrawOverlays(): Boolean =
        Settings.canDrawOverlays(context)

    /** 初始化各子组件,绑定回调 */
    private fun initComponents() {
        floatingPanel = FloatingPanel(context).apply {
            setOnDrag { x, y -> moveBy(x, y) }
            setOnMinimize { minimize() }
            setOnDestroy { destroy() }
        }

        // 提示球
        overlayHelper = DragHandleOverlay(context).apply {
            // Tapping the icon copies the state with the panel shown and the icon hidden, and
            // applyState then dismisses the icon.
            setCallback {
                // 点击提示球 → 展开面板
                applyState(state.copy(
                    shouldShowDebugWindow = true,
                    shouldShowFloatingIcon = false
                ))
            }
        }

        // The flag is set only after both parts exist; minimize, moveBy and show call
        // checkInitialized, which throws IllegalStateException while the flag is false.
        initialized = true
    }

    private fun minimize() {
        checkInitialized()
        try {
            applyState(state.copy(shouldShowDebugWindow = false, shouldShowFloatingIcon = true))
        } catch (e: Exception) {
            Log.e("", e.toString())
        }
    }

    private fun destroy() {
        try {
            // The panel view is detached while windowManager is still set, because the reference
            // is cleared a few lines below.
            removeView()
            overlayHelper?.dismiss()

            floatingPanel?.destroy()
            // 清理引用
            windowManager = null
            floatingPanel = null
            overlayHelper = null
            layoutParams = null
            // Nothing in this class sets the flag back to true, so after destroy, show, minimize
            // and moveBy throw from checkInitialized.
            initialized = false
        } catch (e: Exception) {
            Log.e("", e.toString())
        }
    }

    private fun removeView() {
        try {
            // Only the view returned by getFloatingView is removed; if it is null, nothing is
            // detached.
            floatingPanel?.getFloatingView()?.let { floatingView ->
                windowManager?.removeView(floatingView)
            }
        } catch (e: Exception) {
            Log.e("WindowController", "移除调试视图失败: ${e.message}")
        }
    }

    private fun requestOverlayPermission() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
        // NEW_TASK is needed because context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 将调试面板添加到 WindowManager
     * 宽度为屏幕宽度减去 40dp 左右边距
     */
    private fun addView() {
        // Worked example: on a 1080 px wide screen at density 3, marginPx is 120, so the window
        // width passed to createLayoutParams is 960 px.
        if (floatingPanel?.getFloatingView() == null) {
            // If the panel has no panel view, the method returns without changing the state.
            val panelView = floatingPanel?.getPanelView() ?: return

            val dm = context.resources.displayMetrics
            val screenWidth = dm.widthPixels
            val marginPx = (40 * dm.density).toInt()
            layoutParams = WindowParamsFactory.createLayoutParams(screenWidth - marginPx)

            try {
                windowManager?.addView(panelView, layoutParams)
                // The state is marked shown only after addView succeeds; if addView throws, the
                // state stays hidden and a later show tries again.
                applyState(state.copy(shouldShowDebugWindow = true))
            } catch (e: Exception) {
                Log.e("WindowController", e.toString())
            }
        } else {
            // This branch is reached after minimize, which sets shouldShowDebugWindow to false so
            // that show gets past its guard; it only flips the state.
            applyState(state.copy(shouldShowDebugWindow = true))
        }
    }

    /**
     * 对面板施加相对位移
     */
    private fun moveBy(xOffset: Float, yOffset: Float) {
        checkInitialized()
        try {
            layoutParams?.let { params ->
                params.x += xOffset.toInt()
                params.y += yOffset.toInt()
                val floatingView = floatingPanel?.getFloatingView()
                // The layout is pushed only when getFloatingView returns a view; otherwise only
                // the stored params change.
                if (floatingView != null) {
                    windowManager?.updateViewLayout(floatingView, params)
                }
            }
        } catch (e: Exception) {
            Log.e("", e.toString())
        }
    }

    /**
     * 切换状态时统一调用。
     */
    private fun applyState(newState: WindowState) {
        // The state is stored before it is pushed to the parts, so any callback that reads state
        // during these calls sees the new value.
        state = newState

        // 切换FloatingPanel状态
        floatingPanel?.applyState(newState)

        // 切换DragHandleOverlay状态
        if (newState.shouldShowFloatingIcon) {
            overlayHelper?.show()
        } else {
            overlayHelper?.dismiss()
        }
    }

    override fun logEvent(eventID: String, action: String, logmap: String) {
        // Posting to the main looper means the panel is updated on the main thread, whichever
        // thread calls logEvent.
        Handler(Looper.getMainLooper()).post {
            floatingPanel?.logEvent(EventRecord(eventID, action, logmap, false))
        }
    }

    // ── 公开API ───────────────────────────────────────────────

    /** 显示调试面板,无悬浮窗权限时先跳转授权页面 */
    fun show() {
        checkInitialized()
        try {
            // Repeated calls while the panel is shown do nothing.
            if (state.shouldShowDebugWindow) return

            // Without permission, the settings screen opens and the method returns; nothing here
            // retries, so show must be called again after the user grants access.
            if (!canDrawOverlays()) {
                requestOverlayPermission()
                return
            }
            addView()
        } catch (e: Exception) {
            Log.e("", e.toString())
        }
    }
}
