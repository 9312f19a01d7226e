/*
 * Fetches one voice plan detail for the book and the resolved plan source, and applies it to the
 * view model in the requested mode.
 */
package com.solviria.app.reader.page.multirole

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository

private suspend fun MultiRoleDialogueConfigViewModel.loadInitialPlanDetailCoroutine(
    multiRoleRepository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
    resolvedSource: MultiRoleDialogueConfigResolvedPlanSource,
) {
    when (val result = multiRoleRepository.getVoicePlanDetail(
        bookId = args.bookId,
        planType = resolvedSource.planType,
        promptVersion = resolvedSource.planId,
    )) {
        is Result.Success -> {
            ReaderLogger.debug(logTag, "load initial plan detail success: planId=${resolvedSource.planId}")
            applyPlanDetail(result.data, resolvedSource, args.mode)
        }

        is Result.Failed,
        is Result.Error,
        is Result.EmptyData,
        Result.Idle,
        -> {
            // Every non-success result, including EmptyData and Idle, ends here, so nothing is
            // applied and only the refresh failure is reported.
            notifyPlanDetailRefreshFailed()
        }
    }
}
