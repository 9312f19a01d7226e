/*
 * Picks the voice list to show from the remote and local filter button states and an optional
 * language filter.
 */
package com.solviria.app.reader.tts

import app.tts.filter.FilterVoiceBtnUIState
import com.solviria.app.reader.data.model.ui.VoiceItem
import java.util.Locale

internal fun filterVoices(
    localVoices: List<VoiceItem>,
    remoteVoices: List<VoiceItem>,
    remoteButtonState: FilterVoiceBtnUIState,
    localButtonState: FilterVoiceBtnUIState,
    filterLang: Locale?,
): List<VoiceItem> {
    return when {
        // Remote selection wins even when the local button is also selected.
        remoteButtonState.isSelected -> remoteVoices

        // Neither button is selected, so both lists are merged.
        !localButtonState.isSelected -> {
            val combined = mutableListOf<VoiceItem>()
            if (filterLang == null) {
                // Local labels come before remote ones, and distinctBy keeps the first label per
                // language, so a local "en" and a remote "en" give one header.
                localVoices.filterIsInstance<VoiceItem.LangLabelItem>()
                    .plus(remoteVoices.filterIsInstance<VoiceItem.LangLabelItem>())
                    .distinctBy { it.locale.language }
                    .forEach { label ->
                        combined.add(label)
                        // Under each label, that language's remote voices precede its local
                        // voices, and items of other types are left out.
                        combined.addAll(remoteVoices.filter { it is VoiceItem.RemoteVoiceItem && it.locale.language == label.locale.language })
                        combined.addAll(localVoices.filter { it is VoiceItem.LocalVoiceItem && it.locale.language == label.locale.language })
                    }
            } else {
                // With a language filter the lists are concatenated as given, labels included,
                // without regrouping.
                combined.addAll(remoteVoices)
                combined.addAll(localVoices)
            }
            combined
        }

        else -> localVoices
    }
}
