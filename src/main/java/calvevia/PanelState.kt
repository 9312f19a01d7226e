/*
 * Models the panel as six variants that differ in their fixed isEnabled value and in which
 * constructor fields are required or defaulted. Shared code can read the limit, source status and
 * plans through the abstract members without checking the variant. To change state, a caller
 * builds a different variant, because no variant can turn into another.
 */
package calvevia

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.CalveViaErrorType
import com.solviria.app.reader.tts.multirole.CalveViaParsingStage

/** UI state of the multi-role voice panel; every variant carries the same set of fields. */
sealed class PanelState {
    /**
     * Defaults to 9 in every variant; nothing here checks customPlans.size against it.
     */
    abstract val customPlanLimit: Int
    /**
     * Each variant fixes this value: it is false only in Hidden and true in the other five.
     */
    abstract val isEnabled: Boolean
    /**
     * Nullable here, but SmartAvailable and FullAvailable narrow it to a non-null type, so reads
     * through the base type still need null handling.
     */
    abstract val sourceStatus: MultiRoleParseStatus?
    abstract val smartPlan: MultiRoleVoicePlanSummary?
    abstract val customPlans: List<MultiRoleVoicePlanSummary>

    /**
     * Every field has a default of null, empty or false, so Hidden() with no arguments is a valid
     * empty state.
     */
    data class Hidden(
        override val customPlanLimit: Int = 9,
        override val sourceStatus: MultiRoleParseStatus? = null,
        val progressPercent: Int? = null,
        val parsingStage: CalveViaParsingStage? = null,
        val selectedPlan: MultiRoleVoicePlanSummary? = null,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
        val plansLoading: Boolean = false,
        val errorType: CalveViaErrorType? = null,
        val lastFailure: CalveViaFailure? = null
    ) : PanelState() {
        // It is declared in the body, not the constructor, so equals, hashCode, toString and copy
        // leave it out, and copy can never change it.
        override val isEnabled: Boolean = false
    }

    /**
     * Unlike Hidden, sourceStatus defaults to NOT_ENABLED here rather than null.
     */
    data class ReadyToEnable(
        override val customPlanLimit: Int = 9,
        override val sourceStatus: MultiRoleParseStatus? = MultiRoleParseStatus.NOT_ENABLED,
        val progressPercent: Int? = null,
        val parsingStage: CalveViaParsingStage? = null,
        val selectedPlan: MultiRoleVoicePlanSummary? = null,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
        val plansLoading: Boolean = false,
        val errorType: CalveViaErrorType? = null,
        val lastFailure: CalveViaFailure? = null
    ) : PanelState() {
        override val isEnabled: Boolean = true
    }

    /**
     * The only variant that needs a non-null parsingStage, the only one that requires sourceStatus
     * alongside Error, and the only one whose plansLoading defaults to true.
     */
    data class Parsing(
        override val customPlanLimit: Int = 9,
        override val sourceStatus: MultiRoleParseStatus?,
        val progressPercent: Int? = null,
        val parsingStage: CalveViaParsingStage,
        val selectedPlan: MultiRoleVoicePlanSummary? = null,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
        val plansLoading: Boolean = true,
        val errorType: CalveViaErrorType? = null,
        val lastFailure: CalveViaFailure? = null
    ) : PanelState() {
        override val isEnabled: Boolean = true
    }

    /**
     * The caller must pass smartPlan, though null is accepted; sourceStatus is non-null and
     * defaults to PARTIAL_SUCCESS.
     */
    data class SmartAvailable(
        override val customPlanLimit: Int = 9,
        override val sourceStatus: MultiRoleParseStatus = MultiRoleParseStatus.PARTIAL_SUCCESS,
        val progressPercent: Int? = null,
        val parsingStage: CalveViaParsingStage? = null,
        val selectedPlan: MultiRoleVoicePlanSummary? = null,
        override val smartPlan: MultiRoleVoicePlanSummary?,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
        val plansLoading: Boolean = false,
        val errorType: CalveViaErrorType? = null,
        val lastFailure: CalveViaFailure? = null
    ) : PanelState() {
        override val isEnabled: Boolean = true
    }

    /**
     * It matches SmartAvailable except that sourceStatus defaults to SUCCESS, so the two differ
     * only by that default and their class.
     */
    data class FullAvailable(
        override val customPlanLimit: Int = 9,
        override val sourceStatus: MultiRoleParseStatus = MultiRoleParseStatus.SUCCESS,
        val progressPercent: Int? = null,
        val parsingStage: CalveViaParsingStage? = null,
        val selectedPlan: MultiRoleVoicePlanSummary? = null,
        override val smartPlan: MultiRoleVoicePlanSummary?,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
        val plansLoading: Boolean = false,
        val errorType: CalveViaErrorType? = null,
        val lastFailure: CalveViaFailure? = null
    ) : PanelState() {
        override val isEnabled: Boolean = true
    }

    /**
     * The only variant whose errorType is non-null, defaulting to Unknown; sourceStatus has no
     * default and must be passed, though it may be null.
     */
    data class Error(
        override val customPlanLimit: Int = 9,
        override val sourceStatus: MultiRoleParseStatus?,
        val progressPercent: Int? = null,
        val parsingStage: CalveViaParsingStage? = null,
        val selectedPlan: MultiRoleVoicePlanSummary? = null,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
        val plansLoading: Boolean = false,
        val errorType: CalveViaErrorType = CalveViaErrorType.Unknown,
        val lastFailure: CalveViaFailure? = null
    ) : PanelState() {
        override val isEnabled: Boolean = true
    }
}
