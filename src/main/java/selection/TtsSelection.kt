/*
 * A sealed selection of what read-aloud speaks with. from() builds it from the current voice item
 * and plan, and toMultiRoleSelection() turns it into the voice panel's form. Each case overrides
 * only its own id property, so callers can read any of the four properties without checking the
 * case first.
 */
package selection

import calvevia.MultiRoleSelection
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary

/** What read-aloud speaks with: nothing, one voice (a clone voice or not), or a multi-role plan. A plan wins over a voice. */
sealed interface TtsSelection {
    /**
     * The four properties default to null or false. For example, CloneVoice("v1") gives
     * activeCloneVoiceId "v1" and isCloneVoiceType true, while activeVoiceId and activePlanId stay
     * null.
     */
    val activeVoiceId: String? get() = null
    val activeCloneVoiceId: String? get() = null
    val isCloneVoiceType: Boolean get() = false
    val activePlanId: String? get() = null

    /** The same selection as the voice panel shows it. */
    fun toMultiRoleSelection(): MultiRoleSelection

    data object None : TtsSelection {
        override fun toMultiRoleSelection(): MultiRoleSelection = MultiRoleSelection.None
    }

    data class Voice(val voiceId: String) : TtsSelection {
        override val activeVoiceId: String get() = voiceId
        override fun toMultiRoleSelection(): MultiRoleSelection = MultiRoleSelection.SingleVoice(voiceId)
    }

    /**
     * Voice and CloneVoice both map to SingleVoice(voiceId), so the clone distinction survives
     * only in isCloneVoiceType and activeCloneVoiceId.
     */
    data class CloneVoice(val voiceId: String) : TtsSelection {
        override val activeCloneVoiceId: String get() = voiceId
        override val isCloneVoiceType: Boolean get() = true
        override fun toMultiRoleSelection(): MultiRoleSelection = MultiRoleSelection.SingleVoice(voiceId)
    }

    data class Plan(val plan: MultiRoleVoicePlanSummary) : TtsSelection {
        override val activePlanId: String get() = plan.planId
        override fun toMultiRoleSelection(): MultiRoleSelection =
            MultiRoleSelection.MultiRolePlan(plan.planType, plan.planId, plan.name)
    }

    companion object {
        /**
         * A non-null plan is checked first, so any voice is ignored when a plan is present.
         * CloneVoiceItem is tested before BaseVoiceItem. A null voice with no plan gives None.
         */
        fun from(voice: VoiceItem?, plan: MultiRoleVoicePlanSummary?): TtsSelection = when {
            plan != null -> Plan(plan)
            voice is VoiceItem.CloneVoiceItem -> CloneVoice(voice.voiceId)
            voice is VoiceItem.BaseVoiceItem -> Voice(voice.voiceId)
            else -> None
        }
    }
}
