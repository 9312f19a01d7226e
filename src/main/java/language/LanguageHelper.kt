package language

import android.content.Context
import locale.AppLanguageProvider

/**
 * App-language rules of the selection menu. Written from its one caller (SelectionMenuPopup): the
 * "correction" button's label is capped to the first button's text width and ellipsized, unless
 * the app language blocks that cap. Blocked here: the languages written without spaces between
 * words (Chinese, Japanese, Korean, Thai), whose short labels are never cut.
 */
object LanguageHelper {
    private val uncappedLanguages = setOf("zh", "ja", "ko", "th")

    fun isCorrectionBlocked(context: Context): Boolean =
        AppLanguageProvider.getAppLanguage(context) in uncappedLanguages
}
