/*
 * Clears the stored clone-voice preference for each active clone voice's ttsId that is not also in
 * the trash list.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.feature.valnetro.api.model.CloneVoice

private suspend fun syncCloneVoiceIds(cloneVoiceLists: Pair<List<CloneVoice>, List<CloneVoice>>) {
    val (activeCloneVoices, trashCloneVoices) = cloneVoiceLists
    // This is a set difference, so duplicate ids collapse and an id present in both lists is
    // skipped.
    val cloneVoiceIds = activeCloneVoices.mapTo(mutableSetOf()) { it.ttsId }
        .minus(trashCloneVoices.mapTo(mutableSetOf()) { it.ttsId })
    cloneVoiceIds.forEach { voiceId ->
        ReaderPreference.clearCloneVoice(voiceId)
    }
}
