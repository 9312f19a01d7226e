/*
 * Maps the app's 0/1/2 night-mode setting (follow system, off, on) onto AppCompat and, on Android
 * 13 and later, onto UiModeManager's per-app night mode, and answers whether dark mode is in
 * effect. setDarkMode is the entry point that writes both; isDarkModeEnabled reads AppCompat's
 * default mode back and consults the context's configuration only when it follows the system.
 * applyWebViewDarkMode forces a WebView dark or light from the given context's configuration, not
 * from the stored setting.
 */
package com.solviria.app.core.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatDelegate
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.log.ReaderLogger
import com.solviria.app.core.base.app.BaseApp

/**
 * 夜间模式工具
 */
object NightModeHelper {
    
    /**
     * Mirrors the setting into UiModeManager so the system, such as the splash screen shown before
     * app code runs, uses the same mode; unknown values map to MODE_NIGHT_NO as in setDarkMode,
     * and any failure is logged instead of thrown.
     */
    private fun syncSplashNightMode(mode: Int) {
        val splashMode = when (mode) {
            0 -> {
                UiModeManager.MODE_NIGHT_AUTO
            }
            1 -> {
                UiModeManager.MODE_NIGHT_NO
            }
            2 -> {
                UiModeManager.MODE_NIGHT_YES
            }
            
            else -> {
                UiModeManager.MODE_NIGHT_NO
            }
        }
        try {
            val uiModeManager = BaseApp.getInstance().getSystemService(UiModeManager::class.java)
            if (uiModeManager == null) {
                ReaderLogger.error("DarkModeUtil", "syncSplashNightMode: UiModeManager unavailable")
                return
            }
            uiModeManager.setApplicationNightMode(splashMode)
            ReaderLogger.debug("DarkModeUtil", "syncSplashNightMode: mode=$splashMode")
        } catch (e: Exception) {
            ReaderLogger.error("DarkModeUtil", "syncSplashNightMode failed", e)
        }
    }
    
    
    
    /**
     * 兼容暗夜模式
     */
    fun applyWebViewDarkMode(context: Context, webSettings: WebSettings) {
        try {
            // 兼容暗夜模式
            if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                val enableDark = isSystemDarkMode(context)
                ReaderLogger.debug("DarkModeUtil", "compatWebViewDarkMode:enableDark=$enableDark")
                WebSettingsCompat.setForceDark(
                    webSettings,
                    if (enableDark) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 检测系统是否为暗黑模式
     */
    fun isSystemDarkMode(context: Context): Boolean {
        // Keeps only the night bits of uiMode, so UI_MODE_NIGHT_UNDEFINED counts as not dark.
        val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }
    
    /**
     * 判断是否启用暗夜模式
     */
    fun isDarkModeEnabled(context: Context): Boolean {
        // MODE_NIGHT_AUTO_BATTERY and an unset default (MODE_NIGHT_UNSPECIFIED) also fall to false
        // here.
        return when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> isSystemDarkMode(context)
            AppCompatDelegate.MODE_NIGHT_YES -> true
            else -> false // MODE_NIGHT_NO
        }
    }

    /**
     * 设置应用的夜间模式
     * @param mode 要设置的夜间模式，可以是以下值之一：
     *             - 0 跟随系统的夜间模式设置
     *             - 1 禁用夜间模式
     *             - 2 启用夜间模式
     *
     * 当传入无效的模式值时，默认禁用夜间模式
     */
    fun setDarkMode(mode: Int) {
        // 根据传入的模式设置安卓的夜间模式
        when (mode) {
            0 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) // 跟随系统
            }
            1 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) // 禁用夜间模式
            }
            2 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES) // 启用夜间模式
            }
            else -> {
                // 针对无效模式，默认设置为禁用夜间模式
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        
        // setApplicationNightMode exists only from Android 13 (TIRAMISU), so older devices rely on
        // AppCompat alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 同步 UiModeManager 的应用夜间模式
            syncSplashNightMode(mode)
        }
    }
}
