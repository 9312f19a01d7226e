/*
 * Works out, from a CalveViaSnapshot, which plan is selected, whether any plan exists, whether an
 * error should block the panel and whether upload or enable is under way. The mapper uses these to
 * choose a PanelState.
 */
package calvevia

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.CalveViaErrorType
import com.solviria.app.reader.tts.multirole.CalveViaParsingStage

/**
 * A null selection gives null. SMART matches only when the single smartPlan has the selected id,
 * CUSTOM takes the first custom plan with that id, and any other type gives null.
 */
fun findSelectedPlan(
    snapshot: CalveViaSnapshot,
    selected: MultiRoleSelected?
): MultiRoleVoicePlanSummary? {
    val target = selected ?: return null
    return when (target.selectedType) {
        MultiRolePlanType.SMART ->
            snapshot.smartPlan?.takeIf { it.planId == target.selectedId }

        MultiRolePlanType.CUSTOM ->
            snapshot.customPlans.firstOrNull { it.planId == target.selectedId }

        else -> null
    }
}

fun hasPlans(snapshot: CalveViaSnapshot): Boolean {
    return snapshot.smartPlan != null || snapshot.customPlans.isNotEmpty()
}

/**
 * A null errorType never blocks, while UploadFailed, EnableFailed and Unknown always do.
 */
internal fun isBlockingError(
    snapshot: CalveViaSnapshot,
    status: MultiRoleParseStatus
): Boolean {
    val errorType = snapshot.errorType ?: return false
    val hasCachedPlans = hasPlans(snapshot)
    val hasSourceStatus = snapshot.sourceStatus != null
    return when (errorType) {
        CalveViaErrorType.UploadFailed,
        CalveViaErrorType.EnableFailed,
        CalveViaErrorType.Unknown -> true

        // Status errors block only when the snapshot has neither a source status nor any cached
        // plan to show.
        CalveViaErrorType.SyncStatusFailed,
        CalveViaErrorType.RefreshStatusFailed ->
            !hasSourceStatus && !hasCachedPlans

        // Example: RefreshPlansFailed with SUCCESS and no plans blocks. With PROCESSING it does
        // not, and the mapper keeps showing Parsing.
        CalveViaErrorType.RefreshPlansFailed -> {
            val canContinueWithoutPlans = status == MultiRoleParseStatus.PARTIAL_SUCCESS ||
                    status == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED ||
                    status == MultiRoleParseStatus.SUCCESS
            canContinueWithoutPlans && !hasCachedPlans
        }
    }
}

/**
 * A null parsingStage counts as neither stage.
 */
internal fun isUploadingOrEnabling(snapshot: CalveViaSnapshot): Boolean {
    return snapshot.parsingStage == CalveViaParsingStage.Uploading ||
            snapshot.parsingStage == CalveViaParsingStage.Enabling
}
