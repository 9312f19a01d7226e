package app.model

import com.solviria.app.reader.R
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

sealed class ReaderTheme(
    val isNight: Boolean,
    val colorRes: Int,
    val textColorRes: Int,
    val headerFooterTextColorResId: Int,
) {
    /**
     * Stored mode value; each theme has a distinct number that fromModeValue maps back to the same
     * theme.
     */
    abstract val modeValue: Int

    data object Light : ReaderTheme(
        isNight = false,
        colorRes = R.color.reader_color_reader_bg,
        textColorRes = R.color.reader_color_reader_text,
        headerFooterTextColorResId = R.color.reader_header_footer_text_color,
    ) {
        override val modeValue: Int
            get() = 0
    }

    data object Dark : ReaderTheme(
        isNight = true,
        colorRes = com.solviria.app.core.R.color.core_color_card_page_bg_night,
        textColorRes = R.color.reader_color_reader_text_night,
        headerFooterTextColorResId = R.color.reader_header_footer_text_color_dark,
    ) {
        override val modeValue: Int
            get() = 1
    }

    data object Yellow : ReaderTheme(
        isNight = false,
        colorRes = R.color.reader_color_bg_yellow,
        textColorRes = R.color.reader_color_text_yellow,
        headerFooterTextColorResId = R.color.reader_header_footer_text_color_yellow,
    ) {
        override val modeValue: Int
            get() = 2
    }

    data object Green : ReaderTheme(
        isNight = false,
        colorRes = R.color.reader_color_bg_green,
        textColorRes = R.color.reader_color_text_green,
        headerFooterTextColorResId = R.color.reader_header_footer_text_color_green,
    ) {
        override val modeValue: Int
            get() = 3
    }

    data object Blue : ReaderTheme(
        isNight = false,
        colorRes = R.color.reader_color_bg_blue,
        textColorRes = R.color.reader_color_text_blue,
        headerFooterTextColorResId = R.color.reader_header_footer_text_color_blue,
    ) {
        override val modeValue: Int
            get() = 4
    }

    val isDark: Boolean
        get() = this == Dark

    /** Stable string id of the theme (its mode value), as stored in the selected-themes set. */
    val id: String
        get() = modeValue.toString()

    /** The theme's name (Light, Dark, ...), as stored by saveColorInNight. */
    val name: String
        get() = javaClass.simpleName

    /** Whether this theme is among the user's selected themes (migrated into the selected-themes set). */
    val selectedKey: Preferences.Key<Boolean>
        get() = booleanPreferencesKey("color_mode_selected_$modeValue")

    /** The PDF page colours of this theme: PDF pages take the base (Light/Dark) theme's background. */
    val pdfColorMode: PdfColorMode
        get() = PdfColorMode(backgroundColorRes = toBaseTheme().colorRes)

    data class PdfColorMode(val backgroundColorRes: Int)

    /**
     * Every non-dark theme, including the coloured ones, collapses to Light.
     */
    fun toBaseTheme(): ReaderTheme {
        return when (this) {
            Dark -> Dark
            else -> Light
        }
    }

    companion object {
        /** Every theme template, in mode-value order. */
        fun allTemplate(): List<ReaderTheme> = themesByMode.values.toList()

        fun fromModeValue(
            modeValue: Int,
            defaultColor: ReaderTheme = Light,
        ): ReaderTheme {
            // Unknown values, e.g. 7 or -1, fall back to defaultColor, which is Light unless the
            // caller passes another.
            return themesByMode[modeValue] ?: defaultColor
        }

        /**
         * Must list the same numbers as each theme's modeValue, or round-tripping a stored value
         * returns the default. Lazy: touching a theme object first runs this companion's init
         * before that object exists.
         */
        private val themesByMode by lazy { mapOf(
            0 to Light,
            1 to Dark,
            2 to Yellow,
            3 to Green,
            4 to Blue,
        ) }
    }
}
