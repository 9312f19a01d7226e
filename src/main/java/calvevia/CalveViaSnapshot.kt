/*
 * Immutable snapshot of the multi-role voice feature: entry visibility, parse progress and stage,
 * the available plans, and the last error.
 */
package calvevia

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.CalveViaErrorType
import com.solviria.app.reader.tts.multirole.CalveViaParsingStage

/**
 * Only entryVisible is required; the other fields default to null, false or an empty list, and
 * customPlanLimit defaults to 9.
 */
data class CalveViaSnapshot(
    val entryVisible: Boolean,
    val customPlanLimit: Int = 9,
    val sourceStatus: MultiRoleParseStatus? = null,
    val progressPercent: Int? = null,
    val parsingStage: CalveViaParsingStage? = null,
    val selectedPlan: MultiRoleVoicePlanSummary? = null,
    val smartPlan: MultiRoleVoicePlanSummary? = null,
    val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
    val plansLoading: Boolean = false,
    val errorType: CalveViaErrorType? = null,
    val lastFailure: CalveViaFailure? = null
)
