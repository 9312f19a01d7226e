package font

import fontinfo.FontDefaults
import org.readium.r2.navigator.preferences.FontFamily

/** Font families of the reader's navigators. */
object ReaderFontFamily {
    /** The family of the system-default font entry (the one SystemFonts lists first). */
    fun defaultFamily(): FontFamily = FontFamily(FontDefaults.defaultFontHash())
}
