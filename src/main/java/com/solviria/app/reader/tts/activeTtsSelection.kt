/*
 * Picks the active selection in a fixed order: any plan summary becomes a plan selection even when
 * a voice item is also given, else a base voice item becomes a single voice, and anything else,
 * including null, yields None.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import calvevia.MultiRoleSelection

internal suspend fun activeTtsSelection(
    item: VoiceItem?,
    summary: MultiRoleVoicePlanSummary?,
): MultiRoleSelection = when {
    summary != null -> MultiRoleSelection.MultiRolePlan(
        planType = summary.planType,
        planId = summary.planId,
        planName = summary.name,
    )
    item is VoiceItem.BaseVoiceItem -> MultiRoleSelection.SingleVoice(item.voiceId)
    else -> MultiRoleSelection.None
}
