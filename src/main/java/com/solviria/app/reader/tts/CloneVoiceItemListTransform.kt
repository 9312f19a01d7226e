/*
 * Returns the input's second list paired with fallbackActive, and the input's first list is
 * dropped.
 */
package com.solviria.app.reader.tts

import com.solviria.feature.valnetro.api.model.CloneVoice

internal fun cloneVoiceItemListTransform(
    cloneVoiceLists: Pair<List<CloneVoice>, List<CloneVoice>>,
    fallbackActive: List<CloneVoice>,
): Pair<List<CloneVoice>, List<CloneVoice>> {
    return Pair(cloneVoiceLists.second, fallbackActive)
}
