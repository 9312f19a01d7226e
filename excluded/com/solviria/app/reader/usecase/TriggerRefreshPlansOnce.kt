/*
 * Runs one voice plan refresh for a book and records the outcome on the panel use case. The
 * pending flag is cleared for every returned result. A non-empty result also clears any earlier
 * refresh failure, while an empty or failed result sets a RefreshPlansFailed blocking error. The
 * finally block clears the stored refresh job even when the call throws or the coroutine is
 * cancelled.
 */
package com.solviria.app.reader.usecase

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.multirole.CalveViaErrorType
import calvevia.CalveViaFailure

internal suspend fun triggerRefreshPlansOnce(
    repository: MultiRoleRepository,
    bookId: String,
    useCase: MultiRoleVoicePanelUseCase
) {
    try {
        val result = repository.refreshVoicePlans(bookId)
        if (result is Result.Success) {
            // Plans count as present when a smart plan exists or the custom list has entries; a
            // null list counts as empty, so a null smartPlan with null customPlans gives false.
            val hasPlans = result.data.smartPlan != null || (result.data.customPlans ?: emptyList()).isNotEmpty()
            ReaderLogger.info(
                "MultiRoleVoicePanelUC",
                "refreshPlans success: bookId=$bookId, smart=${result.data.smartPlan != null}, customCount=${(result.data.customPlans ?: emptyList()).size}"
            )
            if (hasPlans) {
                MultiRoleVoicePanelUseCase.setPlansRefreshPending(useCase, false)
                MultiRoleVoicePanelUseCase.clearRefreshPlansFailureFor(useCase)
            } else {
                MultiRoleVoicePanelUseCase.setPlansRefreshPending(useCase, false)
                MultiRoleVoicePanelUseCase.setBlockingErrorFor(useCase, CalveViaErrorType.RefreshPlansFailed, CalveViaFailure(CalveViaErrorType.RefreshPlansFailed, message = "voice plans empty after ready"))
            }
        } else {
            MultiRoleVoicePanelUseCase.setPlansRefreshPending(useCase, false)
            ReaderLogger.warn(
                "MultiRoleVoicePanelUC",
                "refreshPlans failed: bookId=$bookId, result=$result"
            )
            MultiRoleVoicePanelUseCase.setBlockingErrorFor(useCase, 
                CalveViaErrorType.RefreshPlansFailed,
                CalveViaFailure.fromResult(result, CalveViaErrorType.RefreshPlansFailed)
            )
        }
    } finally {
        MultiRoleVoicePanelUseCase.setRefreshPlansJob(useCase, null)
    }
}
