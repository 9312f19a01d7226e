/*
 * FontProvider that delegates to SystemFonts.loadSystemFonts on every getFonts call.
 */
package app.reader.font

import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.utils.SystemFonts

class DefaultFontProvider : FontProvider{
    override fun getFonts(): List<ReaderFont> {
       return SystemFonts.loadSystemFonts()
    }
}
