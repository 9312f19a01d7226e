/*
 * Reduces the two voice lists to their sizes, with the TTS voice count first and the ideal voice
 * count second.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.model.ui.VoiceItem

private suspend fun voiceMetadataCombiner(
    ttsVoices: List<VoiceItem.BaseVoiceItem>,
    idealVoices: List<VoiceItem.RemoteVoiceItem>,
): Pair<Int, Int> {
    return ttsVoices.size to idealVoices.size
}
