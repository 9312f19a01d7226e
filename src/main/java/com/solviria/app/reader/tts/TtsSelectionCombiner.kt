/*
 * Combining step that pairs the voice item with the multi-role selection, which is the pair
 * TtsSelectionObserver destructures.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.ReaderLanguageResolver
import calvevia.MultiRoleSelection

internal suspend fun combineTtsSelection(
    item: VoiceItem,
    selection: MultiRoleSelection,
    resolution: ReaderLanguageResolver.ContentLanguageState
): Pair<VoiceItem, MultiRoleSelection> = item to selection
