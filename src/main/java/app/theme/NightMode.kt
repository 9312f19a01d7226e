package app.theme

import com.solviria.app.reader.theme.ApplicationNightMode

/**
 * Resolves whether night mode applies, from the app's night mode setting
 * and the system night mode.
 */
internal fun resolveNightMode(
    applicationNightMode: ApplicationNightMode,
    systemNightMode: Boolean,
): Boolean =
    when (applicationNightMode) {
        // Only FOLLOW_SYSTEM reads the system flag. LIGHT and DARK ignore it.
        ApplicationNightMode.FOLLOW_SYSTEM -> systemNightMode
        ApplicationNightMode.LIGHT -> false
        ApplicationNightMode.DARK -> true
    }
