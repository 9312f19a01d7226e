/*
 * Pushes reader settings into the global ReadBookConfig, then posts integer code lists on the
 * LiveEventBus "upConfig" channel so listening views refresh. Callers first pass in a context and
 * the font list through the setters. Without them, background images load as null and font
 * families resolve to an empty path. applySettings writes every field and posts one combined list.
 * applyDiff compares two snapshots; for each group that differs, it writes that field and posts
 * its own list right away, so one diff can post several events. Background images go through a
 * one-entry bitmap cache and a directory check before being wrapped in a drawable.
 */
package org.readium.adapter.txtlegado.navigator

import android.graphics.drawable.Drawable
import com.solviria.app.reader.page.BitmapFocusDrawable
import org.readium.adapter.txtlegado.navigator.FontFamilyEntry
import app.text.AppLog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jeremyliao.liveeventbus.LiveEventBus
import java.io.File
import org.readium.adapter.txtlegado.navigator.legado.help.config.ReadBookConfig
import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.TextAlign

/**
 * Applies [LegadoTxtSettings] to [ReadBookConfig] and notifies the Legado views
 * through the LiveEventBus "upConfig" channel.
 */
internal object LegadoTxtSettingsApplier {

    /**
     * Holds the bitmap from the last load together with its key. A null result is stored too, but
     * the cache check skips a null bitmap, so a failed load is retried on the next call.
     */
    private var cachedBitmap: Bitmap? = null
    /**
     * Key of the last load attempt, in the form "SOURCE:href", matched against the next request.
     */
    private var lastImageKey: String? = null

    /**
     * Empty until setFonts is called. While it is empty, every font family lookup misses and
     * ReadBookConfig.textFont becomes "".
     */
    private var fonts: List<FontFamilyEntry> = emptyList()
    /**
     * While this is null, loadBackgroundImage returns null before touching the cache, which clears
     * ReadBookConfig.bg.
     */
    private var appContext: Context? = null

    /** Context used to load background images. */
    fun setAppContext(context: Context?) {
        appContext = context
    }

    /** Fonts that the font family setting is looked up in. */
    fun setFonts(fontList: List<FontFamilyEntry>) {
        fonts = fontList
    }

    /** Applies every setting and requests a full refresh. */
    fun applySettings(settings: LegadoTxtSettings) {
        AppLog.info("apply full settings")
        applyAllConfigFields(settings)
    }

    /** Applies only the settings that changed between [old] and [new]. */
    fun applyDiff(old: LegadoTxtSettings?, new: LegadoTxtSettings) {
        // With no earlier snapshot there is nothing to compare, so the full path writes every
        // field and posts the combined list once.
        if (old == null) {
            AppLog.info("applyDiff: old == null, applying full settings")
            applySettings(new)
            return
        }

        AppLog.info("applyDiff: comparing old and new settings")

        if (old.backgroundColor != new.backgroundColor) {
            AppLog.info("applyDiff: BACKGROUND_COLOR changed: ${old.backgroundColor} -> ${new.backgroundColor}")
            // The config field is written before the event is posted, so listeners that read
            // ReadBookConfig on the event already see the new value.
            applyConfigField("backgroundColor", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(1),
                )
        }

        // Opacity and blur changes also go through the "backgroundImage" branch, because that
        // branch recomputes alpha, blur and the drawable together.
        if (old.backgroundImage != new.backgroundImage ||
            old.backgroundImageOpacity != new.backgroundImageOpacity ||
            old.backgroundImageBlurRadius != new.backgroundImageBlurRadius
        ) {
            AppLog.info(
                "applyDiff: BACKGROUND_IMAGE changed: ${old.backgroundImage} -> ${new.backgroundImage}",
            )
            applyConfigField("backgroundImage", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(1),
                )
        }

        if (old.selectionBackgroundColor != new.selectionBackgroundColor) {
            AppLog.info(
                "applyDiff: SELECTION_BACKGROUND_COLOR changed: ${old.selectionBackgroundColor} -> ${new.selectionBackgroundColor}",
            )
            applyConfigField("selectionBackgroundColor", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(
                        13,
                        5,
                    ),
                )
        }

        if (old.fontFamily != new.fontFamily) {
            AppLog.info("applyDiff: FONT_FAMILY changed: ${old.fontFamily} -> ${new.fontFamily}")
            applyConfigField("fontFamily", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(2, 5),
                )
        }

        // Font size posts UP_CONFIG_TYPESET together with further codes. This is the same list
        // that the full apply posts.
        if (old.fontSize != new.fontSize) {
            AppLog.info("applyDiff: FONT_SIZE changed: ${old.fontSize} -> ${new.fontSize}")
            applyConfigField("fontSize", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(UP_CONFIG_TYPESET, 14, 5),
                )
        }

        if (old.letterSpacing != new.letterSpacing) {
            AppLog.info("applyDiff: LETTER_SPACING changed: ${old.letterSpacing} -> ${new.letterSpacing}")
            applyConfigField("letterSpacing", new)
            LiveEventBus.get<List<Int>>("upConfig").post(arrayListOf(UP_CONFIG_TYPESET, 5))
        }

        if (old.lineHeight != new.lineHeight) {
            AppLog.info("applyDiff: LINE_HEIGHT changed: ${old.lineHeight} -> ${new.lineHeight}")
            applyConfigField("lineHeight", new)
            LiveEventBus.get<List<Int>>("upConfig").post(arrayListOf(UP_CONFIG_TYPESET, 5))
        }

        // Page margins post UP_CONFIG_TEXT_LAYOUT rather than UP_CONFIG_TYPESET, unlike the other
        // spacing settings.
        if (old.pageMargins != new.pageMargins) {
            AppLog.info("applyDiff: PAGE_MARGINS changed: ${old.pageMargins} -> ${new.pageMargins}")
            applyConfigField("pageMargins", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(UP_CONFIG_TEXT_LAYOUT, 5),
                )
        }

        if (old.paragraphSpacing != new.paragraphSpacing) {
            AppLog.info("applyDiff: PARAGRAPH_SPACING changed: ${old.paragraphSpacing} -> ${new.paragraphSpacing}")
            applyConfigField("paragraphSpacing", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(UP_CONFIG_TYPESET, 5),
                )
        }

        if (old.scroll != new.scroll) {
            AppLog.info("applyDiff: SCROLL changed: ${old.scroll} -> ${new.scroll}")
            applyConfigField("scroll", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(12, 5),
                )
        }

        if (old.textAlign != new.textAlign) {
            AppLog.info("applyDiff: TEXT_ALIGN changed: ${old.textAlign} -> ${new.textAlign}")
            applyConfigField("textAlign", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(5),
                )
        }

        if (old.textColor != new.textColor) {
            AppLog.info("applyDiff: TEXT_COLOR changed: ${old.textColor} -> ${new.textColor}")
            applyConfigField("textColor", new)
            LiveEventBus
                .get<List<Int>>("upConfig")
                .post(
                    arrayListOf(
                        2,
                        6,
                        9,
                        11,
                    ),
                )
        }
    }

    private fun applyAllConfigFields(
        settings: LegadoTxtSettings,
    ) {
        AppLog.info("applyConfigFields: applying all fields: settings=$settings")

        // All fields are written first and a single list is posted at the end, so listeners see a
        // complete config rather than one event per field.
        applyConfigField("backgroundColor", settings)
        applyConfigField("backgroundImage", settings)
        applyConfigField("selectionBackgroundColor", settings)
        applyConfigField("fontFamily", settings)
        applyConfigField("fontSize", settings)
        applyConfigField("fontWeight", settings)
        applyConfigField("letterSpacing", settings)
        applyConfigField("lineHeight", settings)
        applyConfigField("pageMargins", settings)
        applyConfigField("paragraphSpacing", settings)
        applyConfigField("scroll", settings)
        applyConfigField("textAlign", settings)
        applyConfigField("textColor", settings)

        LiveEventBus
            .get<List<Int>>("upConfig")
            .post(
                arrayListOf(
                    UP_CONFIG_TYPESET,
                    14,
                    5,
                ),
            )
    }

    private fun applyConfigField(
        field: String,
        settings: LegadoTxtSettings,
    ) {
        AppLog.info("applyConfigField: $field")
        // Field names are matched as plain strings, and a name with no branch here changes
        // nothing. A new setting needs both a branch here and a comparison in applyDiff.
        when (field) {
            "fontSize" -> {
                AppLog.info("set FONT_SIZE = ${settings.fontSize}")
                ReadBookConfig.fontSizeScaleFactor = settings.fontSize
            }
            // Font family name -> font path, empty when not found
            "fontFamily" -> {
                // A null or empty name, or a name missing from fonts, gives "". For example, a
                // family named "Serif" that is not in the list yields an empty path.
                val path =
                    settings.fontFamily?.name?.takeIf { it.isNotEmpty() }?.let { name ->
                        fonts.find { it.fontFamily.name == name }?.fontPath
                    } ?: ""
                AppLog.info("set FONT_FAMILY = ${settings.fontFamily}, path=$path")
                ReadBookConfig.textFont = path
            }
            // The line spacing multiplier is the line height lowered by 0.2
            "lineHeight" -> {
                AppLog.info("set LINE_HEIGHT = ${settings.lineHeight}")
                // A null line height counts as 1.0 and gives 0.8. A line height of 1.5 gives 1.3.
                ReadBookConfig.lineSpacingMultiplier = ((settings.lineHeight ?: 1.0) - 0.2).toFloat()
            }
            "letterSpacing" -> {
                AppLog.info("set LETTER_SPACING = ${settings.letterSpacing}")
                // A null letter spacing becomes 0. Paragraph spacing below follows the same rule.
                ReadBookConfig.letterSpacing = (settings.letterSpacing ?: 0.0).toFloat()
            }
            "paragraphSpacing" -> {
                AppLog.info("set PARAGRAPH_SPACING = ${settings.paragraphSpacing}")
                ReadBookConfig.paragraphSpacingFactor = (settings.paragraphSpacing ?: 0.0).toFloat()
            }
            "pageMargins" -> {
                AppLog.info("set PAGE_MARGINS = ${settings.pageMargins}")
                ReadBookConfig.pageGutterFactor = settings.pageMargins
            }
            "textAlign" -> {
                AppLog.info("set TEXT_ALIGN = ${settings.textAlign}")
                // Only JUSTIFY turns full justification on. Any other alignment, or null, turns it
                // off.
                ReadBookConfig.textFullJustify = settings.textAlign == TextAlign.JUSTIFY
            }
            "textColor" -> {
                // A null color leaves the previous ReadBookConfig value in place instead of
                // resetting it. The same holds for the background and selection colors.
                settings.textColor?.let {
                    val legadoColor = it.int
                    AppLog.info("set TEXT_COLOR = $legadoColor")
                    ReadBookConfig.textColor = legadoColor
                }
            }
            "backgroundColor" -> {
                settings.backgroundColor?.let {
                    val legadoColor = it.int
                    AppLog.info("set BACKGROUND_COLOR = $legadoColor")
                    ReadBookConfig.bgMeanColor = legadoColor
                }
            }
            "backgroundImage" -> {
                // Alpha is scaled to a percentage and clamped. For example, 0.5 gives 50 and 1.5
                // gives 150, which is clamped to 100. Blur is clamped to 0..32, so 40 becomes 32.
                val alpha = resolveBackgroundAlpha(settings)
                val blurRadius = settings.backgroundImageBlurRadius ?: 0.0
                ReadBookConfig.bgAlpha =
                    ((alpha * 100).toInt()).coerceIn(0, 100)
                ReadBookConfig.bgBlurRadius = (blurRadius).coerceIn(0.0, 32.0).toFloat()
                // A null image sets bg to null, which clears any earlier drawable. A failed load
                // clears it as well.
                ReadBookConfig.bg = settings.backgroundImage?.let { loadBackgroundImage(it) }
                AppLog.info("set BACKGROUND_IMAGE = ${settings.backgroundImage}, loaded=${ReadBookConfig.bg != null}")
            }
            "selectionBackgroundColor" -> {
                settings.selectionBackgroundColor?.let {
                    val legadoColor = it.int
                    AppLog.info("set SELECTION_BACKGROUND_COLOR = $legadoColor")
                    ReadBookConfig.selectionBackgroundColor = legadoColor
                }
            }
            // Scroll mode uses page animation 3, paged mode 1
            "scroll" -> {
                AppLog.info("set SCROLL = ${settings.scroll}")
                // Any value other than true selects paged mode.
                ReadBookConfig.pageAnim = if (settings.scroll) 3 else 1
            }
        }
    }

    /**
     * Wraps the background bitmap with its clamped values; null when no context is set
     * or loading fails.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun loadBackgroundImage(image: BackgroundImage): Drawable? {
        // The context check runs before runCatching, so a missing context returns null without an
        // error log.
        val context = appContext ?: return null
        // Exceptions from opening or decoding, such as a missing asset, are logged and turned into
        // null. Such an exception also leaves the cache untouched.
        return runCatching {
            val bitmap = loadBackgroundBitmap(context, image)
            bitmap?.let {
                // Focus positions are clamped to 0..1. For example, a positionX of 1.3 becomes
                // 1.0, and a negative value becomes 0.
                BitmapFocusDrawable(
                    it,
                    (image.positionX).coerceIn(0.0, 1.0).toFloat(),
                    (image.positionY).coerceIn(0.0, 1.0).toFloat(),
                )
            }
        }.onFailure { AppLog.error("Failed to load background image: $image", it) }
            .getOrNull()
    }

    /**
     * Loads the bitmap from the assets or from the "readium" files directory,
     * reusing the last loaded one for the same image.
     */
    private fun loadBackgroundBitmap(
        context: Context,
        image: BackgroundImage,
    ): Bitmap? {
        // The source name is part of the key, so an asset and a file with the same href are cached
        // separately.
        val cacheKey = "${image.source.name}:${image.href}"
        cachedBitmap?.let {
            if (lastImageKey == cacheKey) {
                return it
            }
        }
        val loaded =
            when (image.source) {
                BackgroundImage.Source.ASSET -> {
                    context.assets.open(image.href).use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                }
                BackgroundImage.Source.FILE -> {
                    val candidate = File(context.filesDir, "readium/" + image.href)
                    // canonicalFile resolves ".." segments and links before the check. An href of
                    // "../other.png" therefore resolves outside the base and is rejected.
                    val resolvedPath = candidate.canonicalFile
                    val basePath = File(context.filesDir, "readium").canonicalFile
                    // Only files inside the "readium" directory may be read
                    val allowed =
                        resolvedPath.path == basePath.path ||
                            resolvedPath.path.startsWith(basePath.path + File.separator)
                    if (allowed && resolvedPath.canRead()) {
                        BitmapFactory.decodeFile(resolvedPath.path)
                    } else {
                        null
                    }
                }
            }
        // The key and the result are stored even when decoding returns null or the path is
        // rejected.
        lastImageKey = cacheKey
        cachedBitmap = loaded
        return loaded
    }

    /**
     * Opacity of the background:
     * - without an image, the opacity setting or 1.0;
     * - with an image, 0.24 when no opacity is set, or when a full opacity comes
     *   without a blur radius or with an asset image.
     */
    private fun resolveBackgroundAlpha(settings: LegadoTxtSettings): Double {
        if (settings.backgroundImage == null) {
            return settings.backgroundImageOpacity ?: 1.0
        }
        val opacity = settings.backgroundImageOpacity
        // This check runs before the when. A full opacity with no blur radius gives 0.24 for both
        // asset and file images. For example, opacity 1.0 with a null blur gives 0.24.
        if (opacity != null && settings.backgroundImageBlurRadius == null && opacity >= 1.0) {
            return 0.24
        }
        return when {
            opacity == null -> 0.24
            // A full opacity with a blur radius set still gives 0.24 for an asset image, but a
            // file image keeps its value. For example, a file image with opacity 1.0 and blur 4.0
            // gives 1.0.
            settings.backgroundImage.source == BackgroundImage.Source.ASSET && opacity >= 1.0 -> 0.24
            else -> opacity
        }
    }
}

/**
 * Named codes posted on "upConfig" by the branches above, alongside codes that are written as bare
 * numbers.
 */
private const val UP_CONFIG_TYPESET = 8
private const val UP_CONFIG_TEXT_LAYOUT = 10
