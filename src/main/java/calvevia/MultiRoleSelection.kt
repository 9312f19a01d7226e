/*
 * The current voice choice: none, a single voice by id, or a multi-role plan given by type, id and
 * an optional name.
 */
package calvevia

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

sealed interface MultiRoleSelection {
    data object None : MultiRoleSelection

    data class SingleVoice(
        val voiceId: String
    ) : MultiRoleSelection

    data class MultiRolePlan(
        val planType: MultiRolePlanType,
        val planId: String,
        val planName: String?
    ) : MultiRoleSelection
}
