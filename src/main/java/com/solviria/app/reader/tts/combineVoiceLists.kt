/*
 * Concatenates the lists as clone voices, then base voices, then cached clone voices, keeping any
 * duplicates.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem

internal suspend fun combineVoiceLists(
    base: List<VoiceItem>,
    clone: List<VoiceItem>,
    cachedCloneVoices: List<VoiceItem.CloneVoiceItem>,
): List<VoiceItem> = clone + base + cachedCloneVoices
