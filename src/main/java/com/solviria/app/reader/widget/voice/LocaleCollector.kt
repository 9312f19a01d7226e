/*
 * Forwards each locale emission, null included, directly to the popup's onLocaleChanged handler.
 */
package com.solviria.app.reader.widget.voice

import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

class LocaleCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<Locale?> {
    override suspend fun emit(locale: Locale?) {
        window.onLocaleChanged(locale)
    }
}
