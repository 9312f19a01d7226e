/*
 * Builds a new settings snapshot for the RN side on each current() call from three sources: system
 * dark mode through NightModeHelper, the language provider, and the current value of the reader
 * theme StateFlow. init only stores the context and dependencies, and nothing is cached.
 */
package com.solviria.rn.host

import android.content.Context
import com.solviria.app.core.utils.NightModeHelper
import app.log.ReaderLogger

/**
 * 宿主侧 App 设置快照。
 */
internal object RNAppSetting {

    private var appContext: Context? = null
    private var dependencies: RNHostDependencies? = null

    fun init(context: Context, dependencies: RNHostDependencies) {
        ReaderLogger.info("RNAppSetting", "init()")
        appContext = context.applicationContext
        this.dependencies = dependencies
    }

    fun current(): Map<String, Any> {
        val context = appContext
        if (context == null) {
            ReaderLogger.warn("RNAppSetting", "current() called before init(context)")
            return emptyMap()
        }

        val isDarkMode = NightModeHelper.isDarkModeEnabled(context)
        ReaderLogger.warn("RNAppSetting", "current：isDark = $isDarkMode")
        // With no dependencies, language is "" and readerTheme is "light". If the provider returns
        // "en" and the flow holds true, the map has language "en" and readerTheme "dark".
        val language = dependencies?.appLanguageProvider?.invoke().orEmpty()
        val isReaderDarkMode = dependencies?.readerThemeProvider?.value ?: false
        return mapOf(
            "language" to language,
            "appTheme" to if (isDarkMode) "dark" else "light",
            "readerTheme" to if (isReaderDarkMode) "dark" else "light",
        )
    }
}
