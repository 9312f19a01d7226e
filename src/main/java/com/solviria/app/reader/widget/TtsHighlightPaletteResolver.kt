/*
 * Picks the highlight palette for text-to-speech display settings. With AUTO and a hue and tone
 * selection, HighlightColorMapper builds the colors against the reader background. Otherwise each
 * enum value reads exact and glow color resources, and range is exact with the TTS background's
 * alpha. Under AUTO a stored custom color can then replace their RGB while keeping their alphas.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.solviria.app.reader.R
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.page.uistate.TtsHighlightColor

import androidx.core.graphics.ColorUtils

fun TtsDisplaySettingsUiState.resolvePalette(
    context: Context,
    nightMode: Boolean?,
    surfaceColor: Int?
): TtsHighlightPalette {
    // A null nightMode falls back to the night bits of the context's current uiMode.
    val resolvedNightMode = nightMode ?: (
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    ) == Configuration.UI_MODE_NIGHT_YES
    val selection = customHighlightSelection

    if (highlightColor == TtsHighlightColor.AUTO && selection != null) {
        // Copies the configuration and replaces only the night bits, so the background resource
        // resolves for the requested mode instead of the current one.
        val nightModeConfig = Configuration(context.resources.configuration).apply {
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or if (resolvedNightMode) {
                Configuration.UI_MODE_NIGHT_YES
            } else {
                Configuration.UI_MODE_NIGHT_NO
            }
        }
        val resolvedSurfaceColor = surfaceColor ?: ContextCompat.getColor(
            context.createConfigurationContext(nightModeConfig),
            R.color.reader_color_reader_bg
        )

        return HighlightColorMapper.buildPalette(
            selection = selection,
            nightMode = resolvedNightMode,
            surfaceColor = resolvedSurfaceColor
        )
    }

    // Passes the original nightMode, so null keeps resources themed by the context itself.
    val palette = highlightColor.paletteForColor(context, nightMode)
    val autoColor = customHighlightColor
    // customHighlightColor is used only under AUTO and only when no hue and tone selection was
    // present.
    return if (highlightColor == TtsHighlightColor.AUTO && autoColor != null) {
        palette.applyCustomColor(autoColor)
    } else {
        palette
    }
}

fun TtsHighlightColor.paletteForColor(
    context: Context,
    nightMode: Boolean?
): TtsHighlightPalette {
    val themedContext = if (nightMode == null) {
        context
    } else {
        val configuration = Configuration(context.resources.configuration).apply {
            uiMode = uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or if (nightMode) {
                Configuration.UI_MODE_NIGHT_YES
            } else {
                Configuration.UI_MODE_NIGHT_NO
            }
        }
        context.createConfigurationContext(configuration)
    }
    val colors = when (this) {
        // AUTO falls back to the brand blue resources.
        TtsHighlightColor.AUTO,
        TtsHighlightColor.BRAND_BLUE -> R.color.reader_tts_display_brand_blue to
            R.color.reader_tts_display_brand_blue_glow

        TtsHighlightColor.TWILIGHT_PURPLE -> R.color.reader_tts_display_twilight_purple to
            R.color.reader_tts_display_twilight_purple_glow

        TtsHighlightColor.AMBER_ORANGE -> R.color.reader_tts_display_amber_orange to
            R.color.reader_tts_display_amber_orange_glow

        TtsHighlightColor.EMERALD_GREEN -> R.color.reader_tts_display_emerald_green to
            R.color.reader_tts_display_emerald_green_glow

        TtsHighlightColor.CORAL_RED -> R.color.reader_tts_display_coral_red to
            R.color.reader_tts_display_coral_red_glow
    }
    val currentReadingAlpha = Color.alpha(
        ContextCompat.getColor(
            themedContext,
            R.color.reader_color_tts_background
        )
    )
    val exact = ContextCompat.getColor(themedContext, colors.first)
    // e.g. a TTS background with alpha 0x40 gives a range color equal to exact at alpha 0x40.
    return TtsHighlightPalette(
        exact = exact,
        range = ColorUtils.setAlphaComponent(exact, currentReadingAlpha),
        glow = ContextCompat.getColor(themedContext, colors.second)
    )
}

/**
 * exact takes customColor as is, alpha included, while range and glow keep their own alphas with
 * customColor's RGB.
 */
fun TtsHighlightPalette.applyCustomColor(customColor: Int): TtsHighlightPalette {
    return TtsHighlightPalette(
        exact = customColor,
        range = ColorUtils.setAlphaComponent(customColor, Color.alpha(range)),
        glow = ColorUtils.setAlphaComponent(customColor, Color.alpha(glow))
    )
}
