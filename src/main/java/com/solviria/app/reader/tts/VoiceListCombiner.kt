/*
 * Merges the remote and offline voice lists into a new list, with every remote voice first in its
 * given order. The language argument plays no part in the result.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.ReaderLanguageResolver

internal class VoiceListCombiner(
    private val viewModel: TtsViewModel,
) {
    suspend operator fun invoke(
        remoteVoiceList: List<VoiceItem>,
        localVoiceList: List<VoiceItem.OfflineVoiceItem>,
        language: ReaderLanguageResolver.ContentLanguageState?,
        networkOnline: Boolean,
    ): List<VoiceItem> {
        // The capacity covers both lists, so appending either one never makes the list grow.
        val result = ArrayList<VoiceItem>(remoteVoiceList.size + localVoiceList.size)
        result.addAll(remoteVoiceList)
        // Offline voices are only appended when the flag is set and multi-role is not available.
        if (networkOnline && !viewModel.isMultiRoleAvailable()) {
            result.addAll(localVoiceList)
        }
        return result
    }
}
