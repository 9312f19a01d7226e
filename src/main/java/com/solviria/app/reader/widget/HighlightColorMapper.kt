/*
 * Converts sRGB colors to and from Oklab and turns a hue and tone choice into highlight colors for
 * day or night. Tone maps linearly onto a lightness band, hue picks an interpolated chroma cap,
 * and gamutMapArgb lowers chroma until the color fits sRGB. buildPalette then moves lightness away
 * from the page surface until the exact color has 3:1 contrast with its surface-blended range
 * color, and adds a slightly lighter glow. toHighlightColor runs the tone mapping backwards for an
 * existing color.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor

import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

import androidx.core.graphics.ColorUtils

object HighlightColorMapper {
    /**
     * Oklab coordinates: l is lightness, and the angle and length of (a, b) give hue and chroma.
     */
    data class Lab(
        val l: Double,
        val a: Double,
        val b: Double
    )

    /**
     * Parallel to chromaWeights, with nine entries each; the 0 and 360 anchors share weight 0.19,
     * so the curve wraps around without a jump.
     */
    private val hueAnchors = doubleArrayOf(0.0, 30.0, 70.0, 110.0, 160.0, 210.0, 270.0, 330.0, 360.0)

    private val chromaWeights = doubleArrayOf(0.19, 0.19, 0.17, 0.14, 0.16, 0.15, 0.20, 0.21, 0.19)

    // Linearly interpolates the chroma weight between the surrounding hue anchors.
    fun chromaWeightAt(hue: Float): Double {
        val value = ((hue.toDouble() % 360.0) + 360.0) % 360.0
        /**
         * Capped so segmentIndex + 1 stays inside the arrays; e.g. hue 50 lands in segment 1
         * (30..70) with progress 0.5, giving 0.19 + (0.17 - 0.19) * 0.5 = 0.18.
         */
        val segmentIndex = (hueAnchors.indexOfLast { it <= value }).coerceAtMost(hueAnchors.lastIndex - 1)

        val previousHue = hueAnchors[segmentIndex]
        val nextHue = hueAnchors[segmentIndex + 1]
        val progress = (value - previousHue) / (nextHue - previousHue)
        val previousWeight = chromaWeights[segmentIndex]
        val nextWeight = chromaWeights[segmentIndex + 1]

        return previousWeight + (nextWeight - previousWeight) * progress
    }

    fun toHighlightColor(color: Int, nightMode: Boolean): TtsCustomHighlightColor {
        val lab = toLab(color)
        var hueAngle = Math.toDegrees(atan2(lab.b, lab.a))
        if (hueAngle < 0) {
            hueAngle += 360.0
        }
        val minTone = if (nightMode) 0.68 else 0.48
        val maxTone = if (nightMode) 0.82 else 0.70
        // Inverse of toneLightness, e.g. day lightness 0.59 gives (0.59 - 0.48) / 0.22 * 100 = 50;
        // lightness outside the band clamps to 0 or 100, and chroma is dropped.
        val tone = (((lab.l - minTone) / (maxTone - minTone)) * 100.0).toFloat().coerceIn(0f, 100f)
        return TtsCustomHighlightColor(
            hue = hueAngle.toFloat(),
            tone = tone
        )
    }

    fun buildPalette(
        selection: TtsCustomHighlightColor,
        nightMode: Boolean,
        surfaceColor: Int
    ): TtsHighlightPalette {
        val hue = normalizeHue(selection.hue)
        // Night mode allows 10% less chroma than day.
        val safeMaxChroma = chromaWeightAt(selection.hue) * if (nightMode) 0.9 else 1.0
        val baseLightness = toneLightness(selection.tone, nightMode)

        // Share of the exact color kept when the range color is blended toward the surface.
        val blendRatio = if (nightMode) 0.20 else 0.14
        fun measure(lightness: Double): Triple<Int, Int, Double> {
            val exact = gamutMapArgb(lightness, safeMaxChroma, hue)
            val range = blendTowardsSurface(exact, surfaceColor, blendRatio)
            return Triple(exact, range, ColorUtils.calculateContrast(exact, range))
        }

        // A surface at least as light as the target means the walk goes darker, otherwise lighter.
        val surfaceIsLight = toLab(surfaceColor).l >= baseLightness
        val direction = if (surfaceIsLight) -1.0 else 1.0
        var finalLightness = baseLightness
        var (exact, range, contrast) = measure(baseLightness)

        // Move the lightness away from the surface until the contrast reaches 3:1, keeping the best result.
        if (contrast < 3.0) {
            // Up to 1000 steps of 0.001, clamped to [0, 1]; only candidates that raise contrast
            // are kept, so if 3:1 is never reached the best one found is returned.
            for (step in 1..1000) {
                val candidateLightness = (baseLightness + direction * step * 0.001)
                    .coerceIn(0.0, 1.0)
                val (candidateExact, candidateRange, candidateContrast) = measure(candidateLightness)

                if (candidateContrast > contrast) {
                    exact = candidateExact
                    range = candidateRange
                    contrast = candidateContrast
                    finalLightness = candidateLightness
                }
                if (contrast >= 3.0) {
                    break
                }
            }
        }

        // The glow is a little lighter than the final lightness, capped per mode, and uses less
        // chroma than the exact color.
        val glowLightness = (finalLightness + if (nightMode) 0.03 else 0.04)
            .coerceAtMost(if (nightMode) 0.88 else 0.82)

        return TtsHighlightPalette(
            exact = exact,
            range = range,
            glow = gamutMapArgb(
                glowLightness,
                safeMaxChroma * if (nightMode) 0.92 else 0.88,
                hue
            )
        )
    }

    fun customColorArgb(
        hue: Float,
        tone: Float,
        nightMode: Boolean
    ): Int {
        return gamutMapArgb(
            lightness = toneLightness(tone, nightMode),
            maxChroma = chromaWeightAt(hue) * if (nightMode) 0.9 else 1.0,
            hue = normalizeHue(hue)
        )
    }

    /**
     * Tone 0..100 maps linearly onto lightness 0.48..0.70 by day or 0.68..0.82 at night; e.g.
     * night tone 50 gives 0.75.
     */
    fun toneLightness(tone: Float, nightMode: Boolean): Double {
        val minTone = if (nightMode) 0.68 else 0.48
        val maxTone = if (nightMode) 0.82 else 0.70
        return minTone + (maxTone - minTone) * tone.coerceIn(0f, 100f).toDouble() / 100.0
    }

    private fun normalizeHue(hue: Float): Double {
        return ((hue.toDouble() % 360.0) + 360.0) % 360.0
    }

    // sRGB to Oklab.
    fun toLab(color: Int): Lab {
        var red = (color shr 16 and 0xFF).toLinearSrgb()
        var green = (color shr 8 and 0xFF).toLinearSrgb()
        var blue = (color and 0xFF).toLinearSrgb()

        val longCone = cbrt(0.4122214708 * red + 0.5363325363 * green + 0.0514459929 * blue)
        val medium = cbrt(0.2119034982 * red + 0.6806995451 * green + 0.1073969566 * blue)
        val shortCone = cbrt(0.0883024619 * red + 0.2817188376 * green + 0.6299787005 * blue)

        return Lab(
            l = 0.2104542553 * longCone + 0.7936177850 * medium - 0.0040720468 * shortCone,
            a = 1.9779984951 * longCone - 2.4285922050 * medium + 0.4505937099 * shortCone,
            b = 0.0259040371 * longCone + 0.7827717662 * medium - 0.8086757660 * shortCone
        )
    }

    private fun Int.toLinearSrgb(): Double {
        val channel = toDouble() / 255.0
        return if (channel <= 0.04045) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Interpolates in Oklab: exactShare 0 returns the surface and 1 the exact color; input alpha
     * is ignored and the result is opaque.
     */
    fun blendTowardsSurface(exact: Int, surface: Int, exactShare: Double): Int {
        val color = toLab(exact)
        val background = toLab(surface)
        return Lab(
            background.l + (color.l - background.l) * exactShare,
            background.a + (color.a - background.a) * exactShare,
            background.b + (color.b - background.b) * exactShare
        ).toArgb()
    }

    // Bisects the chroma down until the color fits inside the sRGB gamut.
    fun gamutMapArgb(
        lightness: Double,
        maxChroma: Double,
        hue: Double
    ): Int {
        val hueRadians = Math.toRadians(hue)
        val fullChromaRgb = labToLinearSrgb(
            labFromPolar(lightness, hueRadians, maxChroma)
        )
        if (fullChromaRgb.all { it in 0.0..1.0 }) {
            return labFromPolar(lightness, hueRadians, maxChroma).toArgb()
        }

        var low = 0.0
        var high = maxChroma
        // After 24 halvings the interval is maxChroma / 2^24 wide; low starts at 0 and only ever
        // takes chromas that passed the gamut check.
        repeat(24) {
            val candidate = (low + high) / 2.0
            val rgb = labToLinearSrgb(labFromPolar(lightness, hueRadians, candidate))
            if (rgb.all { it in 0.0..1.0 }) {
                low = candidate
            } else {
                high = candidate
            }
        }
        return labFromPolar(lightness, hueRadians, low).toArgb()
    }

    private fun labFromPolar(lightness: Double, hueRadians: Double, chroma: Double): Lab {
        return Lab(lightness, chroma * cos(hueRadians), chroma * sin(hueRadians))
    }

    private fun Lab.toArgb(): Int {
        val rgb = labToLinearSrgb(this)
        fun channel(value: Double): Int {
            val clamped = value.coerceIn(0.0, 1.0)
            // Applies the sRGB transfer encode after clamping; the alpha byte is always 0xFF.
            val encoded = if (clamped <= 0.0031308) clamped * 12.92
            else 1.055 * clamped.pow(1.0 / 2.4) - 0.055
            return (encoded * 255.0).roundToInt()
        }
        return 0xFF shl 24 or
                (channel(rgb[0]) shl 16) or
                (channel(rgb[1]) shl 8) or
                channel(rgb[2])
    }

    private fun labToLinearSrgb(lab: Lab): DoubleArray {
        // Inverse Oklab: cube the intermediate values, then map to linear sRGB, where any
        // component outside 0..1 is out of gamut.
        val longCone = (lab.l + 0.3963377774 * lab.a + 0.2158037573 * lab.b).pow(3)
        val medium = (lab.l - 0.1055613458 * lab.a - 0.0638541728 * lab.b).pow(3)
        val shortCone = (lab.l - 0.0894841775 * lab.a - 1.2914855480 * lab.b).pow(3)
        return doubleArrayOf(
            4.0767416621 * longCone - 3.3077115913 * medium + 0.2309699292 * shortCone,
            -1.2684380046 * longCone + 2.6097574011 * medium - 0.3413193965 * shortCone,
            -0.0041960863 * longCone - 0.7034186147 * medium + 1.7076147010 * shortCone
        )
    }
}
