/*
 * Turns an SvgEntry into a Bitmap at the requested draw size. It themes the raw markup through
 * SvgColorRouter, then parses and renders it with AndroidSVG. Results, placeholders included, are
 * kept per key until they are evicted or clearCache empties the whole cache.
 */
package app.svg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.util.LruCache
import com.caverock.androidsvg.SVG
import com.solviria.reader.nativ.css.image.SvgColorRouter
import com.solviria.reader.nativ.css.override.Theme
import reader.style.ThemeColorTokens

/**
 * 基于 [com.caverock.androidsvg.SVG.getFromString] + [com.caverock.androidsvg.SVG.renderToCanvas]
 * 光栅化 SVG 的默认实现。
 * 对 (svgIdx, 绘制宽度, 绘制高度, 主题序号, 文字颜色) 维度做 LRU 缓存，
 * 避免重复解析颜色标记与栅格化。默认容量 16 条。
 * 任意异常（解析失败 / 渲染异常）都转译为 1×1 透明 Bitmap 兜底，
 * 调用方只需调用 [rasterize] 而无需另行捕获。
 */
internal class LruSvgRasterizer(private val cacheCapacity: Int = 16) : SvgRasterizer {

    /**
     * The capacity counts entries, not bytes, because LruCache's default sizeOf is 1 per entry, so
     * 16 large bitmaps weigh the same as 16 small ones.
     */
    private val cache = LruCache<CacheKey, Bitmap>(cacheCapacity)

    override fun rasterize(
        entry: SvgEntry,
        drawWidthPx: Int,
        drawHeightPx: Int,
        theme: Theme,
        tokens: ThemeColorTokens,
    ): Bitmap {
        // Non-positive sizes return a fresh 1×1 placeholder that is not cached, because
        // Bitmap.createBitmap rejects a zero or negative dimension.
        if (drawWidthPx <= 0 || drawHeightPx <= 0) {
            return createPlaceholderBitmap()
        }

        val key = CacheKey(
            svgIdx = entry.svgIdx,
            drawWidthPx = drawWidthPx,
            drawHeightPx = drawHeightPx,
            themeOrdinal = theme.ordinal,
            textColor = tokens.textColor,
        )

        // A hit returns the same Bitmap instance handed out before, so every caller with that key
        // shares one bitmap.
        val cached = cache.get(key)
        if (cached != null) return cached

        val colored = SvgColorRouter.applyThemeColors(
            svgRaw = entry.outerHtml,
            kind = entry.kind,
            theme = theme,
            themeTokens = tokens,
        )

        val bitmap = try {
            val svg = SVG.getFromString(colored)
            // Overriding the document size with the draw size makes AndroidSVG render at the
            // bitmap's dimensions instead of the SVG's own width and height attributes.
            svg.setDocumentWidth(drawWidthPx.toFloat())
            svg.setDocumentHeight(drawHeightPx.toFloat())
            val bmp = Bitmap.createBitmap(drawWidthPx, drawHeightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            svg.renderToCanvas(canvas)
            bmp
        } catch (e: Throwable) {
            Log.w(
                "SvgRasterizer",
                "rasterize svgIdx=${entry.svgIdx} failed: ${e.javaClass.simpleName}: ${e.message}",
            )
            createPlaceholderBitmap()
        }

        // Failed renders are cached as placeholders too, so the same key is not parsed again until
        // it is evicted or the cache is cleared.
        cache.put(key, bitmap)
        return bitmap
    }

    override fun clearCache() {
        cache.evictAll()
    }

    private fun createPlaceholderBitmap(): Bitmap {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    private data class CacheKey(
        val svgIdx: Int,
        val drawWidthPx: Int,
        val drawHeightPx: Int,
        val themeOrdinal: Int,
        val textColor: Int,
    )
}
