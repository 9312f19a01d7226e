/*
 * Turns a CalveViaSnapshot into one PanelState through checks in a fixed order. A hidden entry
 * comes first, then a blocking error, then upload or enable before parsing is enabled, and last
 * one branch for each parse status. Every branch fills the same ten fields from the snapshot. The
 * branches differ only in the subclass they build and in overriding sourceStatus, parsingStage,
 * customPlans, plansLoading or errorType. hasPlans, isBlockingError and isUploadingOrEnabling from
 * CalveViaState make the decisions, and each outcome is logged under TAG, as a warning for Error
 * states.
 */
package calvevia

import app.log.ReaderLogger
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.tts.multirole.CalveViaErrorType
import com.solviria.app.reader.tts.multirole.CalveViaParsingStage

object CalveViaUiStateMapper {
    private const val TAG = "CalveViaUiStateMapper"

    /**
     * The order of checks matters: an invisible entry hides the panel even when an error is
     * present, and a blocking error wins over every status. Hidden passes every field through
     * unchanged, so nothing is reset while the entry is hidden.
     */
    fun map(snapshot: CalveViaSnapshot): PanelState {
        // 入口不可见时返回 Hidden。
        if (!snapshot.entryVisible) {
            ReaderLogger.debug(TAG, "map -> Hidden(entryVisible=false)")
            return PanelState.Hidden(
                customPlanLimit = snapshot.customPlanLimit,
                sourceStatus = snapshot.sourceStatus,
                progressPercent = snapshot.progressPercent,
                parsingStage = snapshot.parsingStage,
                selectedPlan = snapshot.selectedPlan,
                smartPlan = snapshot.smartPlan,
                customPlans = snapshot.customPlans,
                plansLoading = snapshot.plansLoading,
                errorType = snapshot.errorType,
                lastFailure = snapshot.lastFailure
            )
        }

        // From here on a missing source status counts as NOT_ENABLED. isBlockingError still sees
        // the raw null through the snapshot, so a failed status sync with no plans becomes Error
        // rather than ReadyToEnable.
        val status = snapshot.sourceStatus ?: MultiRoleParseStatus.NOT_ENABLED

        // 优先处理错误场景。
        if (isBlockingError(snapshot, status)) {
            ReaderLogger.warn(
                TAG,
                "map -> Error(blockingError, status=$status, errorType=${snapshot.errorType}, hasPlans=${hasPlans(snapshot)})"
            )
            // Error always reports plansLoading false, whatever the snapshot holds.
            return PanelState.Error(
                customPlanLimit = snapshot.customPlanLimit,
                sourceStatus = status,
                progressPercent = snapshot.progressPercent,
                parsingStage = snapshot.parsingStage,
                selectedPlan = snapshot.selectedPlan,
                smartPlan = snapshot.smartPlan,
                customPlans = if (hasPlans(snapshot)) snapshot.customPlans else emptyList(),
                plansLoading = false,
                errorType = snapshot.errorType ?: CalveViaErrorType.Unknown,
                lastFailure = snapshot.lastFailure
            )
        }

        // 在 NOT_ENABLED 基线状态下，上传/启用进行期间需要优先展示 Parsing。
        if (status == MultiRoleParseStatus.NOT_ENABLED && isUploadingOrEnabling(snapshot)) {
            ReaderLogger.debug(TAG, "map -> Parsing(preEnable, stage=${snapshot.parsingStage})")
            // Work before enabling shows Parsing with no custom plans and plansLoading true, while
            // smartPlan is passed through unchanged.
            return PanelState.Parsing(
                customPlanLimit = snapshot.customPlanLimit,
                sourceStatus = status,
                progressPercent = snapshot.progressPercent,
                parsingStage = snapshot.parsingStage ?: CalveViaParsingStage.Enabling,
                selectedPlan = snapshot.selectedPlan,
                smartPlan = snapshot.smartPlan,
                customPlans = emptyList(),
                plansLoading = true,
                errorType = snapshot.errorType,
                lastFailure = snapshot.lastFailure
            )
        }

        // The when lists every status with no else branch, so a new MultiRoleParseStatus value
        // needs its own case here before this compiles.
        return when (status) {
            MultiRoleParseStatus.NOT_ENABLED -> {
                ReaderLogger.debug(TAG, "map -> ReadyToEnable(status=NOT_ENABLED)")
                // NOT_ENABLED with no upload or enable in progress passes every field through,
                // plansLoading included.
                PanelState.ReadyToEnable(
                    customPlanLimit = snapshot.customPlanLimit,
                    sourceStatus = status,
                    progressPercent = snapshot.progressPercent,
                    parsingStage = snapshot.parsingStage,
                    selectedPlan = snapshot.selectedPlan,
                    smartPlan = snapshot.smartPlan,
                    customPlans = snapshot.customPlans,
                    plansLoading = snapshot.plansLoading,
                    errorType = snapshot.errorType,
                    lastFailure = snapshot.lastFailure
                )
            }

            MultiRoleParseStatus.QUEUED,
            MultiRoleParseStatus.PROCESSING -> {
                ReaderLogger.debug(TAG, "map -> Parsing(status=$status, stage=${snapshot.parsingStage})")
                // While queued or processing, custom plans are hidden and plansLoading is true,
                // and a null stage is shown as PollingStatus.
                PanelState.Parsing(
                    customPlanLimit = snapshot.customPlanLimit,
                    sourceStatus = status,
                    progressPercent = snapshot.progressPercent,
                    parsingStage = snapshot.parsingStage ?: CalveViaParsingStage.PollingStatus,
                    selectedPlan = snapshot.selectedPlan,
                    smartPlan = snapshot.smartPlan,
                    customPlans = emptyList(),
                    plansLoading = true,
                    errorType = snapshot.errorType,
                    lastFailure = snapshot.lastFailure
                )
            }

            MultiRoleParseStatus.PARTIAL_SUCCESS,
            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED -> {
                // Partial results need at least one plan before the panel leaves Parsing. Until
                // then the stage is forced to RefreshingPlans, whatever stage the snapshot holds.
                if (!hasPlans(snapshot)) {
                    ReaderLogger.debug(TAG, "map -> Parsing(waitPlans, status=$status)")
                    PanelState.Parsing(
                        customPlanLimit = snapshot.customPlanLimit,
                        sourceStatus = status,
                        progressPercent = snapshot.progressPercent,
                        parsingStage = CalveViaParsingStage.RefreshingPlans,
                        selectedPlan = snapshot.selectedPlan,
                        smartPlan = snapshot.smartPlan,
                        customPlans = emptyList(),
                        plansLoading = true,
                        errorType = snapshot.errorType,
                        lastFailure = snapshot.lastFailure
                    )
                } else {
                    ReaderLogger.debug(TAG, "map -> SmartAvailable(status=$status)")
                    // hasPlans is true with only a smartPlan. For example, PARTIAL_SUCCESS with
                    // smartPlan set and no custom plans gives SmartAvailable with an empty custom
                    // list and plansLoading false.
                    PanelState.SmartAvailable(
                        customPlanLimit = snapshot.customPlanLimit,
                        sourceStatus = status,
                        progressPercent = snapshot.progressPercent,
                        parsingStage = snapshot.parsingStage,
                        selectedPlan = snapshot.selectedPlan,
                        smartPlan = snapshot.smartPlan,
                        customPlans = snapshot.customPlans,
                        plansLoading = false,
                        errorType = snapshot.errorType,
                        lastFailure = snapshot.lastFailure
                    )
                }
            }

            MultiRoleParseStatus.SUCCESS -> {
                // SUCCESS follows the same wait-for-plans rule as the partial statuses and differs
                // only in building FullAvailable once a plan exists.
                if (!hasPlans(snapshot)) {
                    ReaderLogger.debug(TAG, "map -> Parsing(waitPlans, status=SUCCESS)")
                    PanelState.Parsing(
                        customPlanLimit = snapshot.customPlanLimit,
                        sourceStatus = status,
                        progressPercent = snapshot.progressPercent,
                        parsingStage = CalveViaParsingStage.RefreshingPlans,
                        selectedPlan = snapshot.selectedPlan,
                        smartPlan = snapshot.smartPlan,
                        customPlans = emptyList(),
                        plansLoading = true,
                        errorType = snapshot.errorType,
                        lastFailure = snapshot.lastFailure
                    )
                } else {
                    ReaderLogger.debug(TAG, "map -> FullAvailable(status=SUCCESS)")
                    // FullAvailable is built only for SUCCESS with at least one plan, and like
                    // SmartAvailable it forces plansLoading to false.
                    PanelState.FullAvailable(
                        customPlanLimit = snapshot.customPlanLimit,
                        sourceStatus = status,
                        progressPercent = snapshot.progressPercent,
                        parsingStage = snapshot.parsingStage,
                        selectedPlan = snapshot.selectedPlan,
                        smartPlan = snapshot.smartPlan,
                        customPlans = snapshot.customPlans,
                        plansLoading = false,
                        errorType = snapshot.errorType,
                        lastFailure = snapshot.lastFailure
                    )
                }
            }

            // Reached when FAILED comes with an error that isBlockingError does not treat as
            // blocking. Examples are a null errorType, or a status sync failure where the source
            // status is present. A null type then reads Unknown, and custom plans are dropped.
            MultiRoleParseStatus.FAILED -> {
                // FAILED 兜底，保留防御性行为。
                ReaderLogger.warn(TAG, "map -> Error(defensiveFailedFallback, errorType=${snapshot.errorType})")
                PanelState.Error(
                    customPlanLimit = snapshot.customPlanLimit,
                    sourceStatus = status,
                    progressPercent = snapshot.progressPercent,
                    parsingStage = snapshot.parsingStage,
                    selectedPlan = snapshot.selectedPlan,
                    smartPlan = snapshot.smartPlan,
                    customPlans = emptyList(),
                    plansLoading = false,
                    errorType = snapshot.errorType ?: CalveViaErrorType.Unknown,
                    lastFailure = snapshot.lastFailure
                )
            }
        }
    }
}
