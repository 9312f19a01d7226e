/*
 * Shows the status bar with the given background colour, clearing any fullscreen or immersive
 * settings, and picks light or dark icons from the colour's brightness.
 */
package com.solviria.app.reader.utils

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.graphics.ColorUtils

object StatusBarUtil {

    fun applyStatusBarColor(window: Window, statusBarColor: Int) {
        // 取消全屏
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Without this flag the window does not draw the system bar background, so the
        // statusBarColor set below would have no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // 设置状态栏颜色
        window.statusBarColor = statusBarColor
        // 清除全屏/沉浸式标志
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and
                    (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        // 显示状态栏
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.show(WindowInsetsCompat.Type.statusBars())
        // 图标颜色也根据背景变化
        val isLightStatusBar = ColorUtils.calculateLuminance(statusBarColor) > 0.5
        // Luminance runs from 0 to 1, and above 0.5 the bar counts as light, so dark icons are
        // requested: white gives dark icons, black gives light ones.
        insetsController.isAppearanceLightStatusBars = isLightStatusBar
    }
}
