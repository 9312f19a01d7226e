/*
 * Collects the repository's stream of voice plan detail updates for the book and plan id, and
 * applies each successful update to the view model. Because collectLatest is used, a newer
 * emission cancels handling of the previous one if it is still running.
 */
package com.solviria.app.reader.page.multirole

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import kotlinx.coroutines.flow.collectLatest

private suspend fun MultiRoleDialogueConfigViewModel.observeExistingPlanDetailCoroutine(
    multiRoleRepository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
    resolvedSource: MultiRoleDialogueConfigResolvedPlanSource,
) {
    multiRoleRepository.observeVoicePlanDetail(
        bookId = args.bookId,
        promptVersion = resolvedSource.planId.orEmpty(),
    ).collectLatest { result ->
        if (isSaving) {
            ReaderLogger.debug(
                logTag,
                "ignore cached plan detail update during save: planId=${resolvedSource.planId}, result=${result::class.java.simpleName}"
            )
            return@collectLatest
        }
        when (result) {
            is Result.Success -> {
                ReaderLogger.debug(logTag, "cached plan detail updated: planId=${resolvedSource.planId}")
                hideLoading()
                applyPlanDetail(result.data, resolvedSource, args.mode)
            }

            is Result.EmptyData -> {
            }

            is Result.Failed,
            is Result.Error -> {
                // Errors surface as a load failure only before any plan detail has been applied,
                // so later errors leave the applied detail in place.
                if (!hasAppliedPlanDetail) {
                    dispatchLoadFailed(false, false)
                }
            }

            Result.Idle -> Unit
        }
    }
}
