package lo

import android.content.Context
import java.util.Locale

/** The app's language as sent to the server in the x-lang header. */
object LanguageUtils {
    /** BCP 47 tag of the context's first configured locale (e.g. "en-US", "zh-Hans-CN"). */
    fun getLanguage(context: Context): String {
        val locales = context.resources.configuration.locales
        val locale = if (locales.isEmpty) Locale.getDefault() else locales[0]
        return locale.toLanguageTag()
    }
}
