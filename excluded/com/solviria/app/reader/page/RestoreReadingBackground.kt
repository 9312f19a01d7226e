/*
 * Restores the reading background for the requested day or night appearance by taking one of three
 * paths. A stored image state with an href wins and is applied directly. Otherwise a color choice
 * is applied as a flat color, or as a drawable loaded from the stored image path over that color.
 * Otherwise a theme choice sets the color mode and resolves its colors from themed resources.
 * synchronizeChrome reaches only the color mode step.
 */
package com.solviria.app.reader.page

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import androidx.core.content.res.ResourcesCompat as ResourceColors

internal suspend fun NativeReaderFragment.restoreReadingBackground(
    targetNightMode: Boolean,
    synchronizeChrome: Boolean
) {
    // Both are awaited only for their effect before the background preferences are read.
    ReaderPreference.prepareReaderPreferences()
    ReaderPreference.prepareBackgroundPreferences()
    val imageState = ReaderPreference.getCustomBackgroundImageStateForAppearance(targetNightMode)
    val choice = ReaderPreference.getBackgroundChoice(targetNightMode)
    // A state holding an image is applied as is and skips both the color and the theme handling.
    if (imageState.hasHref) {
        applyBackgroundState(imageState)
        return
    }
    if (choice.isColor) {
        // The color branch needs colorValue to be set on a color choice, and the !! throws if it
        // is null.
        val colorValue = choice.colorValue!!
        val customPath = ReaderPreference.getBackgroundImagePath(targetNightMode)
        val customDrawable = customPath?.let { loadPresetDrawableAction(it) }
        // With no stored path, or a path that loads no drawable, only the flat color is applied.
        if (customDrawable == null) {
            applyBackgroundColorValue(colorValue)
        } else {
            val sourceImageState =
                BackgroundImageState(baseColor = colorValue)
            // Text color and header/footer contrast come from a state holding only the base color,
            // so they are judged dark or light by that color alone.
            val textColor = resolveNativeTextColorAction(colorValue, sourceImageState)
            applyBackgroundDrawable(
                textColor = textColor,
                headerFooterTextColor = textColorForAction(
                    CustomBackgroundImageProcessor.isDarkColor(colorValue)
                ),
                backgroundColor = colorValue,
                drawable = customDrawable,
                headerFooterBackgroundColor = headerFooterColorFor(
                    CustomBackgroundImageProcessor.isDarkSource(
                        sourceImageState
                    )
                ),
                presetDrawable = true,
                presetImageAlpha = 0.24f
            )
        }
    } else {
        val theme = choice.theme
        applyColorModeFromSettings(theme, synchronizeChrome)
        val customPath = ReaderPreference.getBackgroundImagePath(targetNightMode)
        val resources = createThemedResourcesAction(theme.isNight)
        // Colors are resolved from resources themed by theme.isNight rather than by
        // targetNightMode, so they follow the chosen theme.
        val color = ResourceColors.resolveColor(resources, theme.colorRes, null)
        val headerFooterColor = ResourceColors.resolveColor(resources, theme.headerFooterTextColor, null)
        val customDrawable = customPath?.let { loadPresetDrawableAction(it) }
        // Without a loaded image, the theme color itself becomes the drawable, and the image alpha
        // passed below drops from 0.24 to 0.
        val drawable = customDrawable ?: ColorDrawable(color)
        val textColor = resolveBackgroundColorValue(color)
        applyBackgroundDrawable(
            textColor = textColor,
            headerFooterTextColor = textColorForMode(theme),
            backgroundColor = color,
            drawable = drawable,
            headerFooterBackgroundColor = headerFooterColor,
            presetImageAlpha = if (customDrawable != null) 0.24f else 0.0f
        )
    }
}
