package settings

import android.content.Context
import android.content.SharedPreferences
import com.solviria.app.core.base.app.BaseApp

/** Reader switches kept on the device (shared preferences "reader_settings"). */
class Settings private constructor(private val preferences: SharedPreferences) {

    /**
     * Whether chapters of the online book [bookKey] are laid out from their HTML (styles, tables,
     * images) instead of plain text: the book's own switch, else the global one, on by default.
     */
    fun htmlParseEnabled(bookKey: String): Boolean =
        preferences.getBoolean(KEY_HTML_PARSE_PREFIX + bookKey, preferences.getBoolean(KEY_HTML_PARSE, true))

    companion object {
        private const val KEY_HTML_PARSE = "html_parse_enabled"
        private const val KEY_HTML_PARSE_PREFIX = "html_parse_enabled_"

        @Volatile
        private var instance: Settings? = null

        fun instance(): Settings = instance ?: synchronized(this) {
            instance ?: Settings(
                BaseApp.getInstance().getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
}
