/*
 * Contract for rendering an SvgEntry to a Bitmap at a draw size and theme, plus clearing the
 * cache.
 */
package app.svg

import android.graphics.Bitmap
import com.solviria.reader.nativ.css.override.Theme
import reader.style.ThemeColorTokens

interface SvgRasterizer {
    fun rasterize(
        entry: SvgEntry,
        drawWidthPx: Int,
        drawHeightPx: Int,
        theme: Theme,
        tokens: ThemeColorTokens,
    ): Bitmap

    fun clearCache()
}
