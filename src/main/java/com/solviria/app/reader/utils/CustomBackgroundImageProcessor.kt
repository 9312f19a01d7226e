/*
 * Imports a user-picked image as a reader page background and renders it into a tinted, blurred
 * 750x1125 JPEG, all stored under filesDir/readium/custom_backgrounds. importBackgroundImage
 * copies the image there and samples its average color. renderAndSaveBackground then runs
 * renderBackgroundBitmap (downsample, crop, tint, blur) and records the output as renderedHref.
 * The dark/light helpers estimate the overlay color from the state alone, without pixels, so text
 * color can be chosen before a render exists. cleanUnusedBackgroundFiles deletes files no retained
 * state points to.
 */
package com.solviria.app.reader.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import app.log.ReaderLogger
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.model.RgbColor
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CustomBackgroundImageProcessor {
    private const val OVERLAY_INTENSITY: Float = 0.76f
    private const val COLOR_WEIGHT: Float = 0.24f

    /**
     * The href is resolved relative to filesDir/readium, so "custom_backgrounds/x.jpg" maps to
     * filesDir/readium/custom_backgrounds/x.jpg.
     */
    fun backgroundFile(context: Context, href: String): File {
        return File(File(context.filesDir, "readium"), href)
    }

    /**
     * Decodes the source image at full size with no sampling, crop or tint; returns null when the
     * file is missing or cannot be decoded.
     */
    fun loadBackgroundBitmap(context: Context, state: BackgroundImageState): Bitmap? {
        val file = backgroundFile(context, state.clamped().href)
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) else null
    }

    fun renderBackgroundBitmap(context: Context, state: BackgroundImageState): Bitmap? {
        val normalized = state.clamped()
        // Returns null if the source file is missing, which renderAndSaveBackground treats as
        // "nothing rendered".
        val source = decodeScaledBitmap(backgroundFile(context, normalized.href)) ?: return null
        val cropped = cropToPortrait(source, normalized.positionX, normalized.positionY)
        // Each stage may return a new bitmap, so the previous one is recycled only when it is a
        // different object, never the one being returned.
        if (cropped != source) source.recycle()
        val tinted = tintBitmap(cropped, normalized.baseColor, normalized.opacityPercent)
        if (tinted != cropped) cropped.recycle()
        val blurred = if (normalized.blurPx > 0) blurBitmap(tinted, normalized.blurPx) else tinted
        if (blurred != tinted) tinted.recycle()
        return blurred
    }

    /**
     * Returns the clamped state unchanged when rendering fails; otherwise points renderedHref at a
     * new timestamped JPEG written at quality 88.
     */
    fun renderAndSaveBackground(context: Context, state: BackgroundImageState): BackgroundImageState {
        ensureBackgroundDir(context)
        val normalized = state.clamped()
        val source = backgroundFile(context, normalized.href)
        val renderedHref = "custom_backgrounds/rendered_${System.currentTimeMillis()}.jpg"
        val rendered = backgroundFile(context, renderedHref)
        val bitmap = renderBackgroundBitmap(context, normalized) ?: return normalized
        FileOutputStream(rendered).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
        }
        bitmap.recycle()
        return normalized.copy(
            renderedHref = renderedHref,
            averageRgb = if (normalized.averageRgb == RgbColor()) {
                averageColor(decodeScaledBitmap(source))
            } else {
                normalized.averageRgb
            },
        )
    }

    fun importBackgroundImage(context: Context, uri: Uri): BackgroundImageState {
        ensureBackgroundDir(context)
        val href = "custom_backgrounds/source_${System.currentTimeMillis()}.jpg"
        val target = backgroundFile(context, href)
        // A null stream from the resolver raises IllegalStateException; the copy happens before
        // sampling, so the average is taken from the stored file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("Cannot open selected image")
        val sample = decodeScaledBitmap(target)
        val average = sample?.let { averageColor(it) } ?: RgbColor()
        return BackgroundImageState(
            href = href,
            averageRgb = average,
        )
    }

    /**
     * A file is kept when its name matches the file name of any retained href or renderedHref
     * under custom_backgrounds/; every other regular file in that directory is deleted, and
     * failures are only logged.
     */
    fun cleanUnusedBackgroundFiles(context: Context, retainedStates: List<BackgroundImageState>) {
        val dir = File(File(context.filesDir, "readium"), "custom_backgrounds")
        if (!dir.exists()) return
        val retainedNames = retainedStates
            .flatMap { listOf(it.href, it.renderedHref) }
            .mapNotNull { backgroundFileNameFromHref(it) }
            .toSet()
        dir.listFiles()?.filter { it.isFile && it.name !in retainedNames }?.forEach { file ->
            val deleted = runCatching { file.delete() }.getOrDefault(false)
            if (!deleted && file.exists()) {
                ReaderLogger.error("CustomBackgroundImageProcessor", "cleanUnusedBackgroundFiles failed: ${file.absolutePath}")
            }
        }
    }

    fun dimAlpha(state: BackgroundImageState): Float {
        // Example: opacity 50 gives 1 - 0.5 * 0.76 = 0.62, and opacity 0 leaves 1.
        return 1f - ((state.clamped().opacityPercent / 100f) * OVERLAY_INTENSITY)
    }

    fun textColor(state: BackgroundImageState): Int {
        return textColorForBackground(state.renderHasDarkBackground())
    }

    /**
     * Judges darkness from the chosen base color source only; for CUSTOM it uses the stored base
     * color, and the image is ignored.
     */
    fun isDarkSource(state: BackgroundImageState): Boolean {
        return when (state.clamped().baseColorSource) {
            CustomBackgroundBaseColorSource.DARK -> true
            CustomBackgroundBaseColorSource.CUSTOM -> isDarkColor(state.clamped().baseColor)
            CustomBackgroundBaseColorSource.LIGHT,
            CustomBackgroundBaseColorSource.YELLOW,
            CustomBackgroundBaseColorSource.GREEN,
            CustomBackgroundBaseColorSource.BLUE,
            -> false
        }
    }

    fun isDarkColor(color: Int): Boolean {
        // Rec. 601 luma scaled to 0..1; mid-gray 140 gives 0.549 and counts as dark, while 141
        // gives 0.553 and still counts as dark.
        return colorToRgb(color).luminance() <= 0.55
    }

    fun textColorForColor(backgroundColor: Int): Int {
        return if (isDarkColor(backgroundColor)) {
            // On dark backgrounds text is white at alpha 204 of 255, otherwise a near-black opaque
            // color.
            Color.argb(204, 255, 255, 255)
        } else {
            Color.rgb(0x13, 0x13, 0x16)
        }
    }

    fun isDarkBackground(state: BackgroundImageState): Boolean {
        return state.renderHasDarkBackground()
    }

    private fun ensureBackgroundDir(context: Context): File {
        val dir = File(File(context.filesDir, "readium"), "custom_backgrounds")
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                ReaderLogger.error("CustomBackgroundImageProcessor", "ensureBackgroundDir failed: ${dir.absolutePath}")
            }
        }
        return dir
    }

    /**
     * Reads only the bounds first so the full-size image is never decoded before the sample size
     * is known.
     */
    private fun decodeScaledBitmap(file: File): Bitmap? {
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val sampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight)
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }

    private fun sampleSizeFor(width: Int, height: Int): Int {
        var sample = 1
        // Doubles until both sides fit 1500x2250; for example a 4000x3000 image goes 1, 2, 4 and
        // decodes at 1000x750.
        while (width / sample > 1500 || height / sample > 2250) sample *= 2
        return sample
    }

    /**
     * Cuts the largest 2:3 window from the bitmap, places it by the 0..1 offsets, then scales it
     * to exactly 750x1125. For a 1000x1000 image the ratio 1 exceeds 0.667, so the crop is
     * 667x1000; maxX is 333, and offsetX 0.5 gives left 167.
     */
    private fun cropToPortrait(bitmap: Bitmap, offsetX: Float, offsetY: Float): Bitmap {
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val target = 750f / 1125f
        val cropWidth: Int
        val cropHeight: Int
        if (sourceRatio > target) {
            cropHeight = bitmap.height
            cropWidth = (cropHeight * target).roundToInt()
        } else {
            cropWidth = bitmap.width
            cropHeight = (cropWidth / target).roundToInt()
        }
        val maxX = max(0, bitmap.width - cropWidth)
        val maxY = max(0, bitmap.height - cropHeight)
        val left = (maxX * offsetX.coerceIn(0f, 1f)).roundToInt()
        val top = (maxY * offsetY.coerceIn(0f, 1f)).roundToInt()
        // The min() caps keep the window inside the bitmap when rounding pushes left plus width
        // past the edge.
        val cropped = Bitmap.createBitmap(bitmap, left, top, min(cropWidth, bitmap.width - left), min(cropHeight, bitmap.height - top))
        return Bitmap.createScaledBitmap(cropped, 750, 1125, true).also { if (it !== cropped) cropped.recycle() }
    }

    /**
     * Always returns a new mutable copy, so renderBackgroundBitmap can recycle its input.
     */
    private fun tintBitmap(bitmap: Bitmap, baseColor: Int, opacityPercent: Int): Bitmap {
        val strength = opacityPercent.coerceIn(0, 100) / 100f
        val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(output.width * output.height)
        output.getPixels(pixels, 0, output.width, 0, 0, output.width, output.height)
        val br = Color.red(baseColor)
        val bg = Color.green(baseColor)
        val bb = Color.blue(baseColor)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Two blends: the pixel is mixed toward the base color by strength, then 24% base is
            // added. Example: pixel 200, base 100, opacity 60 gives 200*0.6 + 100*0.4 = 160, then
            // 160*0.76 + 100*0.24 = 145.6, stored as 146.
            val r = (Color.red(p) * strength + br * (1f - strength)).let { it * (1f - COLOR_WEIGHT) + br * COLOR_WEIGHT }
            val g = (Color.green(p) * strength + bg * (1f - strength)).let { it * (1f - COLOR_WEIGHT) + bg * COLOR_WEIGHT }
            val b = (Color.blue(p) * strength + bb * (1f - strength)).let { it * (1f - COLOR_WEIGHT) + bb * COLOR_WEIGHT }
            pixels[i] = Color.rgb(r.roundToInt(), g.roundToInt(), b.roundToInt())
        }
        output.setPixels(pixels, 0, output.width, 0, 0, output.width, output.height)
        return output
    }

    /**
     * Approximates a wide blur cheaply: radius 4 or more shrinks the image by 4, box-blurs it with
     * radius/4 (radius 10 gives 3), and scales it back to the input size. Radius 1 to 3 blurs at
     * full size.
     */
    private fun blurBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val scale = if (radius >= 4) 4 else 1
        val blurRadius = (radius.toFloat() / scale).roundToInt().coerceIn(1, 32)
        val sampled = Bitmap.createScaledBitmap(
            bitmap,
            max(1, bitmap.width / scale),
            max(1, bitmap.height / scale),
            true,
        )
        val out = Bitmap.createBitmap(sampled.width, sampled.height, Bitmap.Config.ARGB_8888)
        val src = IntArray(sampled.width * sampled.height)
        val tmp = IntArray(src.size)
        val dst = IntArray(src.size)
        sampled.getPixels(src, 0, sampled.width, 0, 0, sampled.width, sampled.height)
        // Two one-dimensional box passes, horizontal into tmp and then vertical into dst, give a
        // square box blur; the window is clipped at the edges and each average divides by the
        // pixels actually summed.
        blurHorizontal(src, tmp, sampled.width, sampled.height, blurRadius)
        blurVertical(tmp, dst, sampled.width, sampled.height, blurRadius)
        out.setPixels(dst, 0, sampled.width, 0, 0, sampled.width, sampled.height)
        sampled.recycle()
        return Bitmap.createScaledBitmap(out, bitmap.width, bitmap.height, true).also { out.recycle() }
    }

    private fun blurHorizontal(input: IntArray, output: IntArray, width: Int, height: Int, radius: Int) {
        for (y in 0 until height) {
            for (x in 0 until width) {
                var r = 0
                var g = 0
                var b = 0
                val start = max(0, x - radius)
                val end = min(width - 1, x + radius)
                val count = end - start + 1
                for (xi in start..end) {
                    val p = input[y * width + xi]
                    r += Color.red(p)
                    g += Color.green(p)
                    b += Color.blue(p)
                }
                output[y * width + x] = Color.rgb(r / count, g / count, b / count)
            }
        }
    }

    private fun blurVertical(input: IntArray, output: IntArray, width: Int, height: Int, radius: Int) {
        for (x in 0 until width) {
            for (y in 0 until height) {
                var r = 0
                var g = 0
                var b = 0
                val start = max(0, y - radius)
                val end = min(height - 1, y + radius)
                val count = end - start + 1
                for (yi in start..end) {
                    val p = input[yi * width + x]
                    r += Color.red(p)
                    g += Color.green(p)
                    b += Color.blue(p)
                }
                output[y * width + x] = Color.rgb(r / count, g / count, b / count)
            }
        }
    }

    /**
     * Samples a grid of roughly 64x64 pixels and recycles the bitmap it is given, so callers must
     * not use it afterwards. A null bitmap or one with no sampled pixels yields RgbColor().
     */
    private fun averageColor(bitmap: Bitmap?): RgbColor {
        if (bitmap == null) return RgbColor()
        val stepX = max(1, bitmap.width / 64)
        val stepY = max(1, bitmap.height / 64)
        var r = 0L
        var g = 0L
        var b = 0L
        var count = 0L
        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val p = bitmap.getPixel(x, y)
                r += Color.red(p)
                g += Color.green(p)
                b += Color.blue(p)
                count += 1
            }
        }
        bitmap.recycle()
        if (count == 0L) return RgbColor()
        return RgbColor((r / count).toInt(), (g / count).toInt(), (b / count).toInt())
    }

    private fun blendColors(topRgb: RgbColor, bottomRgb: RgbColor, intensity: Float): RgbColor {
        val alpha = intensity.coerceIn(0f, 1f)
        return RgbColor(
            red = blendChannel(topRgb.red, bottomRgb.red, alpha),
            green = blendChannel(topRgb.green, bottomRgb.green, alpha),
            blue = blendChannel(topRgb.blue, bottomRgb.blue, alpha),
        )
    }

    /**
     * Linear mix with alpha weighting top; inputs and output are clamped to 0..255.
     */
    private fun blendChannel(top: Int, bottom: Int, alpha: Float): Int {
        val blended = top.coerceIn(0, 255) * alpha + bottom.coerceIn(0, 255) * (1f - alpha)
        return blended.roundToInt().coerceIn(0, 255)
    }

    private fun RgbColor.luminance(): Double {
        return (red.coerceIn(0, 255) * 0.299 + green.coerceIn(0, 255) * 0.587 + blue.coerceIn(0, 255) * 0.114) / 255.0
    }

    private fun colorToRgb(color: Int): RgbColor = RgbColor(
        red = Color.red(color),
        green = Color.green(color),
        blue = Color.blue(color),
    )

    private fun textColorForBackground(isDarkBackground: Boolean): Int {
        return if (isDarkBackground) {
            Color.argb(204, 255, 255, 255)
        } else {
            Color.rgb(0x13, 0x13, 0x16)
        }
    }

    private fun backgroundFileNameFromHref(href: String?): String? {
        if (href == null || !href.startsWith("custom_backgrounds/")) return null
        return File(href).name.takeIf { it.isNotBlank() }
    }

    // Base color, blended with the image's average color by the opacity when an image is set.
    private fun effectiveOverlayColor(state: BackgroundImageState): RgbColor {
        val normalized = state.clamped()
        val base = colorToRgb(normalized.baseColor)
        if (!normalized.hasHref) return base
        return blendColors(blendColors(base, normalized.averageRgb, COLOR_WEIGHT), base, normalized.opacityPercent / 100f)
    }

    private fun BackgroundImageState.renderHasDarkBackground(): Boolean {
        // Uses the same 0.55 luminance threshold as isDarkColor, applied to the estimated overlay
        // color.
        return effectiveOverlayColor(this).luminance() <= 0.55
    }
}
