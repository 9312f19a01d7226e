/*
 * Sets status and navigation bar colors, icon appearance and visibility for an Activity window,
 * and pads views by the system bar insets. The color setters can pick icon appearance from the
 * color's luminance through isLightColor, while IconStyle values go through resolveLightIcons. The
 * padding helpers install a window insets listener that replaces any earlier one on the view, then
 * ask for insets at once or, for a detached view, on first attach. setSystemBarsColors lays
 * content out inside the bars, while setEdgeToEdge draws it behind transparent bars.
 */
package com.solviria.app.core.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.log.ReaderLogger
import com.solviria.app.core.extensions.dpToPxInt

object SystemBarsUtils {

    fun setNavigationBarColor(
        activity: Activity,
        @ColorInt color: Int,
        autoAdjustIcons: Boolean = true,
    ) {
        val window = activity.window
        val sdkInt = Build.VERSION.SDK_INT

        window.navigationBarColor = color

        // Navigation bar icon appearance is only set from API 26. On earlier versions the color is
        // still applied but the icons are left unchanged.
        if (sdkInt >= Build.VERSION_CODES.O && autoAdjustIcons) {
            // true means dark icons. For example, white (luminance 1.0) gives dark icons, and
            // mid-gray 0x808080 (luminance about 0.22) gives light ones.
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = isLightColor(color)
        }
    }

    fun setNavigationBarDividerColor(
        activity: Activity,
        @ColorInt color: Int,
    ) {
        val window = activity.window
        // The divider color exists from API 28 only, so on older versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        window.navigationBarDividerColor = color
    }

    fun setNavigationBarIconStyle(
        activity: Activity,
        style: IconStyle,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightNavigationBars =
            resolveLightIcons(activity, style)
    }

    fun setStatusBarColor(
        activity: Activity,
        @ColorInt color: Int,
        autoAdjustIcons: Boolean = true,
    ) {
        val window = activity.window
        window.statusBarColor = color
        if (autoAdjustIcons) {
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = isLightColor(color)
        }
    }

    fun setStatusBarIconStyle(
        activity: Activity,
        style: IconStyle,
    ) {
        // Unlike the navigation bar setter, this has no API level check.
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars =
            resolveLightIcons(activity, style)
    }

    fun setBarColors(
        activity: Activity,
        @ColorInt statusBarColor: Int?,
        @ColorInt navigationBarColor: Int?,
        @ColorInt navigationBarDividerColor: Int? = null,
        autoAdjustIcons: Boolean = true,
    ) {
        // A null color leaves that bar untouched.
        statusBarColor?.let { setStatusBarColor(activity, it, autoAdjustIcons) }
        navigationBarColor?.let { setNavigationBarColor(activity, it, autoAdjustIcons) }
        navigationBarDividerColor?.let { setNavigationBarDividerColor(activity, it) }
    }

    fun showSystemBars(activity: Activity) {
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    fun applyBottomPadding(
        view: View,
        @Px minPaddingBottomPx: Int? = null,
    ) {
        // Raises the bottom padding to the minimum now, so it applies before the first insets
        // arrive. An existing larger padding is kept.
        minPaddingBottomPx?.let {
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(view.paddingBottom, it))
        }

        // The listener's result replaces the bottom padding. With a 60 px minimum, a 48 px
        // navigation bar gives 60 px and a 126 px bar gives 126 px.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            applyBottomInsetPadding(minPaddingBottomPx, v, insets)
        }
        requestInsetsWhenAttached(view)
    }

    fun setBottomPadding(
        view: View,
        @Px minPaddingBottomPx: Int = view.context.dpToPxInt(25),
    ) {
        applyBottomPadding(view, minPaddingBottomPx)
    }

    fun applyStatusBarInsets(view: View) {
        // Sets the top padding to the status bar height and keeps the other three sides.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            applyStatusBarPadding(v, insets)
        }
        requestInsetsWhenAttached(view)
    }

    fun applySystemBarsInsets(
        view: View,
        @Px minPaddingBottomPx: Int?,
    ) {
        minPaddingBottomPx?.let {
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, maxOf(view.paddingBottom, it))
        }

        // Left, top and right padding are overwritten by the system bar insets, which discards any
        // values set in the layout. Only the bottom honours minPaddingBottomPx.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            applySystemBarsPadding(minPaddingBottomPx, v, insets)
        }
        requestInsetsWhenAttached(view)
    }

    fun setSystemBarsPadding(
        view: View,
        @Px minPaddingBottomPx: Int = view.context.dpToPxInt(25),
    ) {
        applySystemBarsInsets(view, minPaddingBottomPx)
    }

    fun setSystemBarsColors(
        activity: Activity,
        @ColorInt statusBarColor: Int? = null,
        @ColorInt navigationBarColor: Int? = null,
        @ColorInt navigationBarDividerColor: Int? = null,
    ) {
        // true lays content out between the bars, the opposite of the false that setEdgeToEdge
        // sets.
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        setBarColors(activity, statusBarColor, navigationBarColor, navigationBarDividerColor)
    }

    fun setEdgeToEdge(
        activity: Activity,
        statusBarIconStyle: IconStyle?,
        navigationBarIconStyle: IconStyle?,
    ) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val sdkInt = Build.VERSION.SDK_INT
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // A null style leaves that bar's icon appearance as it is.
        statusBarIconStyle?.let {
            controller.isAppearanceLightStatusBars = resolveLightIcons(activity, it)
        }
        if (sdkInt >= Build.VERSION_CODES.O) {
            navigationBarIconStyle?.let {
                controller.isAppearanceLightNavigationBars = resolveLightIcons(activity, it)
            }
        }
    }

    @Px
    fun getNavigationBarHeight(activity: Activity): Int {
        // Root insets are null until the decor view is attached. The fallback then reads the
        // platform navigation_bar_height dimension, or returns 0 if it is absent. Only the bottom
        // inset is taken, so a bar placed at a side reads as 0.
        val rootInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        if (rootInsets != null) {
            return rootInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        }

        val resourceId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }

    @Px
    fun getVisibleNavigationBarHeight(activity: Activity): Int {
        // Unlike getNavigationBarHeight, there is no resource fallback: a detached view or a
        // hidden bar gives 0.
        val rootWindowInsets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return 0
        return if (rootWindowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
            rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        } else {
            0
        }
    }

    @Px
    fun getStatusBarHeight(activity: Activity): Int {
        val rootInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        if (rootInsets != null) {
            return rootInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        }

        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }

    fun hideNavigationBar(activity: Activity) {
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).hide(WindowInsetsCompat.Type.navigationBars())
    }

    fun hideSystemBars(activity: Activity) {
        val windowInsetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars reappear temporarily when the user swipes from an edge.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    fun isLightColor(
        @ColorInt color: Int,
    ): Boolean {
        // Relative luminance runs from 0.0 (black) to 1.0 (white). A value of exactly 0.5 counts
        // as light.
        return ColorUtils.calculateLuminance(color) >= 0.5
    }

    /**
     * Padding already applied by a listener stays on the view.
     */
    fun clearInsetsListener(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }

    private fun requestInsetsWhenAttached(view: View) {
        if (view.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(view)
        } else {
            // Insets are only dispatched to attached views, so the request is deferred to a
            // one-shot listener.
            view.addOnAttachStateChangeListener(AttachListener())
        }
    }

    private fun resolveLightIcons(
        activity: Activity,
        style: IconStyle,
    ): Boolean =
        when (style) {
            // These values are for the isAppearanceLight properties: false gives light icons and
            // true gives dark icons.
            IconStyle.Light -> false
            IconStyle.Dark -> true
            IconStyle.Auto -> {
                val contentBackground = activity.findViewById<View>(android.R.id.content).background
                // Only a plain color background is read. Any other drawable, or no background,
                // counts as black, which selects light icons.
                val color = (contentBackground as? ColorDrawable)?.color ?: Color.BLACK
                isLightColor(color)
            }
        }

    private val listeners = mutableMapOf<View, (Int) -> Unit>()

    private fun applyBottomInsetPadding(
        @Px minPaddingBottomPx: Int?,
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val finalBottom = minPaddingBottomPx?.let { maxOf(it, navigationBarInsets.bottom) } ?: navigationBarInsets.bottom
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, finalBottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    private fun applyStatusBarPadding(
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        ReaderLogger.debug("InsetsUtils", "systemBars:top${statusBarInsets.top} bottom:${statusBarInsets.bottom}")
        v.setPadding(v.paddingLeft, statusBarInsets.top, v.paddingRight, v.paddingBottom)
        return insets
    }

    private fun applySystemBarsPadding(
        @Px minPaddingBottomPx: Int?,
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val finalBottom = minPaddingBottomPx?.let { maxOf(it, systemBarsInsets.bottom) } ?: systemBarsInsets.bottom
        v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, finalBottom)
        return insets
    }

    private class AttachListener : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The listener removes itself on first attach, so the insets request runs once.
            v.removeOnAttachStateChangeListener(this)
            ViewCompat.requestApplyInsets(v)
        }

        override fun onViewDetachedFromWindow(v: View) = Unit
    }
}
