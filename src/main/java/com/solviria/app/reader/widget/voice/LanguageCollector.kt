/*
 * Turns each emitted voice list into the distinct languages offered by a language filter sheet and
 * pushes them into the sheet held in a shared reference.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class LanguageCollector(
    private val window: VoiceSelectPopupWindow,
    private val sheet: Ref.ObjectRef<LanguageFilterBottomSheet>,
) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        // Only the language part is kept, first occurrence wins: en-US, en-GB, fr-FR and a
        // blank-language locale give [en, fr].
        val languages = value
            .filterIsInstance<VoiceItem.BaseVoiceItem>()
            .map { it.locale }
            .filter { it.language.isNotBlank() }
            .distinctBy { it.language.lowercase(Locale.ROOT) }
            .map { Locale(it.language) }
        // Only update the sheet if it is still the one currently shown.
        if (window.languageFilterSheet === sheet.element) {
            sheet.element.updateLanguages(languages)
        }
    }
}
