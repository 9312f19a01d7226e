package app.theme

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import com.solviria.app.reader.theme.ApplicationNightMode

/**
 * Whether night mode currently applies. The system night state is taken from
 * [UiModeManager] when it reports an explicit mode, else from the system
 * configuration; the AppCompat default night mode then decides through
 * [resolveNightMode].
 */
fun isSystemNightMode(context: Context): Boolean {
    // Fallback taken from the system-wide resources, not the context's own configuration.
    val systemNight =
        Resources.getSystem().configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    // A null manager or an AUTO, unknown or missing mode falls back to the configuration flag.
    val uiModeManager = context.getSystemService(UiModeManager::class.java)
    val nightModeInUse =
        when (uiModeManager?.nightMode) {
            UiModeManager.MODE_NIGHT_YES -> true
            UiModeManager.MODE_NIGHT_NO -> false
            UiModeManager.MODE_NIGHT_AUTO,
            null,
            -> systemNight
            else -> systemNight
        }
    // Any AppCompat mode other than NO or YES, such as follow-system or unspecified, is treated as
    // FOLLOW_SYSTEM.
    val appNightMode =
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> ApplicationNightMode.LIGHT
            AppCompatDelegate.MODE_NIGHT_YES -> ApplicationNightMode.DARK
            else -> ApplicationNightMode.FOLLOW_SYSTEM
        }
    // Example: AppCompat MODE_NIGHT_NO gives false even while the system is dark.
    return resolveNightMode(
        applicationNightMode = appNightMode,
        systemNightMode = nightModeInUse,
    )
}
