/*
 * Measures contrast between packed 0xAARRGGBB colors and searches for a foreground that meets a
 * target ratio. Luminance reads only the RGB bytes, so alpha never changes a ratio.
 * adjustForeground takes hue and saturation from rgbToHsl and keeps them fixed while it bisects
 * lightness. Each candidate is rebuilt with hslToRgb and scored with contrastRatio.
 */
package reader.style

import kotlin.math.pow

/**
 * WCAG 对比度计算与前景色亮度区间收敛算法。
 */
internal object ColorContrast {

    /**
     * 二分扫描：在原始颜色亮度与 1.0（变亮）或 0.0（变暗）之间逐步收敛，
     * 取满足目标对比度的颜色；至多 8 步，找不到时返回原色。
     */
    fun adjustForeground(
        originalColor: Int,
        backgroundColor: Int,
        targetRatio: Float,
    ): Int? {
        val bgLuminance = relativeLuminance(backgroundColor)
        val origLuminance = relativeLuminance(originalColor)
        val goingLighter = origLuminance >= bgLuminance

        val (h, s, l) = rgbToHsl(originalColor)
        var lo = if (goingLighter) l else 0f
        var hi = if (goingLighter) 1f else l
        // If no midpoint ever reaches the target, the original color comes back unchanged.
        var bestColor: Int? = originalColor

        for (i in 0 until 8) {
            val mid = (lo + hi) / 2f
            val candidate = hslToRgb(h, s, mid)
            val ratio = contrastRatio(candidate, backgroundColor)

            // A pass moves the bound toward the original lightness and a fail moves it away, so
            // the result is the passing lightness nearest the original.
            if (ratio >= targetRatio) {
                bestColor = candidate
                if (goingLighter) hi = mid else lo = mid
            } else {
                if (goingLighter) lo = mid else hi = mid
            }

            // The width halves each step, so an initial width of 0.5 drops to 0.0078 after six
            // steps and ends the loop.
            if (Math.abs(hi - lo) < 0.01f) break
        }

        return bestColor
    }

    fun contrastRatio(color1: Int, color2: Int): Float {
        val l1 = relativeLuminance(color1)
        val l2 = relativeLuminance(color2)
        val lighter = if (l1 >= l2) l1 else l2
        val darker = if (l1 >= l2) l2 else l1
        // The result ranges from 1 to 21 in either argument order; white against black gives 1.05
        // / 0.05 = 21.
        return (lighter + 0.05f) / (darker + 0.05f)
    }

    fun relativeLuminance(color: Int): Float {
        val r = linearize(((color shr 16) and 0xFF) / 255.0f)
        val g = linearize(((color shr 8) and 0xFF) / 255.0f)
        val b = linearize((color and 0xFF) / 255.0f)
        return 0.2126f * r + 0.7152f * g + 0.0722f * b
    }

    private fun linearize(channel: Float): Float = if (channel <= 0.03928f) {
        channel / 12.92f
    } else {
        ((channel + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }

    /**
     * RGB → HSL。Triple<h, s, l>，h ∈ [0,360]。
     */
    fun rgbToHsl(color: Int): Triple<Float, Float, Float> {
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val delta = max - min
        val l = (max + min) / 2f
        val s = if (delta == 0f) 0f else delta / (1f - kotlin.math.abs(2f * l - 1f))
        val h = when {
            delta == 0f -> 0f
            // Kotlin's % keeps the sign, so r=1, g=0, b=0.5 yields -30, which the return wraps to
            // 330.
            max == r -> 60f * (((g - b) / delta) % 6f)
            max == g -> 60f * (((b - r) / delta) + 2f)
            else -> 60f * (((r - g) / delta) + 4f)
        }
        return Triple(if (h < 0f) h + 360f else h, s, l)
    }

    /**
     * HSL → RGB（ARGB 格式，alpha=0xFF）。
     */
    fun hslToRgb(h: Float, s: Float, l: Float): Int {
        val c = (1f - kotlin.math.abs(2f * l - 1f)) * s
        val x = c * (1f - kotlin.math.abs(((h / 60f) % 2f) - 1f))
        val m = l - c / 2f
        val (r, g, b) = when {
            h < 60f -> Triple(c, x, 0f)
            h < 120f -> Triple(x, c, 0f)
            h < 180f -> Triple(0f, c, x)
            h < 240f -> Triple(0f, x, c)
            h < 300f -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // toInt truncates and coerceIn absorbs float error; with l = 1, c is 0 and m is 1, so
        // every channel is 255.
        val ri = ((r + m) * 255f).toInt().coerceIn(0, 255)
        val gi = ((g + m) * 255f).toInt().coerceIn(0, 255)
        val bi = ((b + m) * 255f).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
    }
}
