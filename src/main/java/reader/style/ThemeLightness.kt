package reader.style

import com.solviria.reader.nativ.css.override.Theme

/**
 * Theme-specific lightness target ranges.
 *
 * If a lightness value L falls outside the target range for the current theme,
 * it is moved into the range.
 *
 * Light: L in [0.85, 0.95]
 * Dark:  L in [0.15, 0.25]
 * Sepia: L in [0.70, 0.80]
 */
object ThemeLightness {

    /**
     * Returns the target lightness range for the given theme.
     */
    fun lightnessRange(theme: Theme): ClosedFloatingPointRange<Float> = when (theme) {
        // Light range is 0.85 to 0.95, and values already inside it are returned unchanged.
        Theme.LIGHT -> 0.85f..0.95f
        Theme.DARK  -> 0.15f..0.25f
        Theme.SEPIA -> 0.70f..0.80f
    }

    /**
     * Clamp authorL into the target range for [theme].
     *
     * - If authorL is within the range, returns authorL unchanged.
     * - If authorL is below the range minimum, it is raised to (min + (max - min) * 0.3f)
     * - Otherwise it is lowered to (max - (max - min) * 0.3f)
     */
    fun clampLightness(authorL: Float, theme: Theme): Float {
        // Example for DARK, where the range is 0.15 to 0.25. An author L of 0.05 is raised to 0.15
        // + 0.1 * 0.3 = 0.18, and an L of 0.9 is lowered to 0.25 - 0.03 = 0.22.
        val range = lightnessRange(theme)
        val lo = range.start
        val hi = range.endInclusive

        // Out-of-range values land 30% inside the range rather than on its edge, so they never end
        // up exactly at lo or hi.
        return when {
            range.contains(authorL) -> authorL
            authorL < lo -> lo + (hi - lo) * 0.3f
            else         -> hi - (hi - lo) * 0.3f
        }
    }
}
