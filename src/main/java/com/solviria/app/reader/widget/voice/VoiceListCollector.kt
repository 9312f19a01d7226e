/*
 * Hands each multi-role selection from the media state flow to the voice adapter unchanged.
 */
package com.solviria.app.reader.widget.voice

import kotlinx.coroutines.flow.FlowCollector
import calvevia.MultiRoleSelection

class VoiceListCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<MultiRoleSelection> {
    override suspend fun emit(selection: MultiRoleSelection) {
        window.voiceAdapter.setSelection(selection)
    }
}
