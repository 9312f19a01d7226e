/*
 * Splits one legacy custom background color into separate light and night settings, deriving each
 * mode's active flag by comparing the legacy values against that mode's selected preset theme
 * color.
 */
package com.solviria.app.reader.preference

import androidx.core.content.res.ResourcesCompat
import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.core.base.app.BaseApp
import app.reader.settings.LegacyColorChecker
import app.model.ReaderTheme

/**
 * Migrates older readers that only stored one shared custom background color preference,
 * preserving their current custom color for both light and night mode.
 */
internal suspend fun MutablePreferences.ensureAppearanceMigration(context: BaseApp) {
    // If either per-mode flag already exists, the migration counts as done, so later calls never
    // overwrite newer per-mode choices.
    if (contains(customBackgroundColorActiveInLight) || contains(customBackgroundColorActiveInNight)) return

    val legacyBackgroundColor = this[customBackgroundColor]
    val legacyBackgroundColorActive = this[customBackgroundColorActive] ?: false
    // There is nothing to migrate when no legacy color was saved and the legacy flag is off or
    // unset.
    if (legacyBackgroundColor == null && !legacyBackgroundColorActive) return

    val lightThemeColorMode = this[colorMode]
    val lightTheme = lightThemeColorMode?.let { ReaderTheme.fromModeValue(it, ReaderTheme.Light) } ?: ReaderTheme.Light
    val darkThemeColorMode = this[colorModeInNight]
    val darkTheme = darkThemeColorMode?.let { ReaderTheme.fromModeValue(it, ReaderTheme.Dark) } ?: ReaderTheme.Dark

    // Each mode's preset color is resolved from that mode's themed resources, so the same legacy
    // values can produce different light and night flags.
    this[customBackgroundColorActiveInLight] = LegacyColorChecker.isLegacyColorOverridden(
        legacyActive = legacyBackgroundColorActive,
        legacyColor = legacyBackgroundColor,
        selectedPresetColor = ResourcesCompat.getColor(ReaderPreference.themeBackgroundColor(context, isDarkMode = false), lightTheme.colorRes, null)
    )
    this[customBackgroundColorActiveInNight] = LegacyColorChecker.isLegacyColorOverridden(
        legacyActive = legacyBackgroundColorActive,
        legacyColor = legacyBackgroundColor,
        selectedPresetColor = ResourcesCompat.getColor(ReaderPreference.themeBackgroundColor(context, isDarkMode = true), darkTheme.colorRes, null)
    )

    // Colors are copied only when one was stored; with just the active flag set, the per-mode
    // colors stay unset.
    if (legacyBackgroundColor != null) {
        this[customBackgroundColorInLight] = legacyBackgroundColor
        this[customBackgroundColorInNight] = legacyBackgroundColor
    }
}
