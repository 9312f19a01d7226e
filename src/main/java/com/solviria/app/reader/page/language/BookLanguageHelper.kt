package com.solviria.app.reader.page.language

import android.content.Context
import com.solviria.app.resource.R
import java.util.Locale

/**
 * Helper for the user-visible book language selector.
 *
 * The persisted value is a BCP-47 language tag. The empty string is a
 * sentinel meaning "follow device language" - it is not a real BCP-47 tag.
 * This helper provides:
 *
 *  - A preset list of supported book languages with stable order.
 *  - Conversion between Locale and the persisted tag string.
 *  - Localized display names for the picker.
 */
object BookLanguageHelper {
    /**
     * The preset book language tags, in fixed order. The first entry uses an
     * empty sentinel string meaning "follow device language".
     */
    private val languageTags: List<String> = listOf(
        "", // Auto (follow device language)
        "zh-Hans",
        "zh-Hant",
        "en",
        "de",
        "ko",
        "ja",
        "es",
        "ar",
        "eu",
        "ca",
    )

    /**
     * Builds the localized display name for a preset tag.
     *
     * The sentinel and the two Chinese variants use dedicated string
     * resources; all other tags are derived via
     * Locale.getDisplayLanguage(currentLocale) so the user sees a name in their
     * current app language.
     *
     * @param context        Context used to read string resources and Resources.
     * @param languageTag    Persisted BCP-47 tag (or "" for follow-device).
     * @return Localized display name for UI presentation.
     */
    fun getDisplayName(context: Context, languageTag: String): String {
        // The three literal tags are matched before parsing, because "" or a bare script tag would
        // otherwise give an empty or generic display name.
        return when (languageTag) {
            "" -> context.getString(R.string.str_book_language_auto)
            "zh-Hans" -> context.getString(R.string.str_book_language_simplified_chinese)
            "zh-Hant" -> context.getString(R.string.str_book_language_traditional_chinese)
            else -> {
                val configuration = context.resources.configuration
                // The first configured locale is the one used to name languages, so "de" reads
                // "German" in an English UI and "Deutsch" in a German one.
                val currentLocale = configuration.locales[0]
                Locale.forLanguageTag(languageTag).getDisplayLanguage(currentLocale)
            }
        }
    }

    /**
     * Returns the fixed ordered list of preset book language tags.
     *
     * The first entry is the empty string "" which represents the
     * "follow device language" sentinel - it is not a real BCP-47 tag.
     */
    fun getLanguageTags(): List<String> = languageTags

    /**
     * Returns the persisted tag string for a given preset Locale.
     *
     * Locale.ROOT (used for the follow-device sentinel) maps back to the
     * empty sentinel. All other locales are converted via toLanguageTag().
     *
     * @param locale A Locale instance, typically one of the preset entries.
     * @return The BCP-47 tag, or "" for the follow-device sentinel.
     */
    fun localeToTag(locale: Locale): String {
        // Locale.forLanguageTag("") yields Locale.ROOT, and ROOT.toLanguageTag() gives "und", so
        // ROOT maps back to "" here to keep the sentinel intact.
        return if (locale == Locale.ROOT) "" else locale.toLanguageTag()
    }
}
