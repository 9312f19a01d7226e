/*
 * Holds one fixed color token set per theme and returns the set for a given theme; all three sets
 * are built together when the object is first used.
 */
package reader.style

import com.solviria.reader.nativ.css.override.Theme

object ThemePalettes {

    /**
     * Arguments are positional, so their order must match the ThemeColorTokens constructor; swapping
     * two lines silently swaps two roles.
     */
    val lightPalette: ThemeColorTokens = ThemeColorTokens(
        Theme.LIGHT,
        0xFF1A1A1A.toInt(),
        0xFFFFFFFF.toInt(),
        0xFF0055BB.toInt(),
        0xFF551A8B.toInt(),
        0xFF555555.toInt(),
        0xFFC7254E.toInt(),
        0xFF888888.toInt(),
        0xFFE0E0E0.toInt(),
        0xFF0055BB.toInt(),
        0xFFF7F7F7.toInt(),
        0xFFF5F5F5.toInt(),
        0xFFF9F9F9.toInt(),
        0xFFEEEEEE.toInt(),
        0xFFFFEB3B.toInt(),
    )

    /**
     * Private, so it is reachable only through paletteFor; 0x26FFFFFF needs no toInt() because it
     * fits in Int, while the 0xFF literals exceed Int range, are Long, and must be wrapped into
     * Int.
     */
    private val darkPalette: ThemeColorTokens = ThemeColorTokens(
        Theme.DARK,
        0xFFE4E4E4.toInt(),
        0xFF1A1A2E.toInt(),
        0xFF6C8AFF.toInt(),
        0xFFB39DDB.toInt(),
        0xFFAAAAAA.toInt(),
        0xFFFF79C6.toInt(),
        0xFF888888.toInt(),
        0x26FFFFFF,
        0xFF6C8AFF.toInt(),
        0xFF252540.toInt(),
        0xFF16213E.toInt(),
        0xFF20203A.toInt(),
        0xFF2A2A45.toInt(),
        0xFFB8860B.toInt(),
    )

    /**
     * Public like lightPalette, so it can be read directly as well as through paletteFor.
     */
    val sepiaPalette: ThemeColorTokens = ThemeColorTokens(
        Theme.SEPIA,
        0xFF5B4636.toInt(),
        0xFFF8F0E3.toInt(),
        0xFF8B4513.toInt(),
        0xFFA0522D.toInt(),
        0xFF7A6555.toInt(),
        0xFFA0501C.toInt(),
        0xFF9B8A75.toInt(),
        0xFFD4C9B0.toInt(),
        0xFF8B4513.toInt(),
        0xFFEDE5D5.toInt(),
        0xFFEDE5D5.toInt(),
        0xFFF2EAD8.toInt(),
        0xFFE5DCC4.toInt(),
        0xFFFFD27F.toInt(),
    )

    /**
     * With no else branch, this exhaustive when stops compiling if Theme gains a value that has no
     * palette here.
     */
    fun paletteFor(theme: Theme): ThemeColorTokens = when (theme) {
        Theme.LIGHT -> lightPalette
        Theme.DARK -> darkPalette
        Theme.SEPIA -> sepiaPalette
    }
}
