package locale

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * The app's language code for the React side: the per-app language when one is set
 * (AppCompatDelegate application locales), otherwise the language of the context's configuration.
 */
object AppLanguageProvider {

    fun getAppLanguage(context: Context): String {
        val appLocales = AppCompatDelegate.getApplicationLocales()
        val locale = if (!appLocales.isEmpty) appLocales[0] else context.resources.configuration.locales[0]
        return locale?.language.orEmpty()
    }
}
