package settings

/**
 * Text and background colors (ARGB) of the reader's light, dark and sepia themes, as
 * org.readium.r2.navigator.preferences.Theme reads them.
 */
object ThemeColors {
    const val lightContent: Int = 0xFF121212.toInt()
    const val lightBackground: Int = 0xFFFFFFFF.toInt()
    const val darkContent: Int = 0xFFFEFEFE.toInt()
    const val darkBackground: Int = 0xFF000000.toInt()
    const val sepiaContent: Int = 0xFF121212.toInt()
    const val sepiaBackground: Int = 0xFFFAF4E8.toInt()
}
