/*
 * Retries by asking the repository for the book's state at the reading position, then routes the
 * screen by its shared parse status, progress and estimated remaining seconds. Any other result
 * logs a warning, shows a retry toast and sets the retry-required state.
 */
package com.solviria.app.reader.page.multirole

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.resource.R

private suspend fun MultiRoleDialogueConfigViewModel.retryClickCoroutine(
    multiRoleRepository: MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs,
) {
    when (
        val result = multiRoleRepository.getBookStateAtPosition(
            args.bookId,
            args.chapterId,
            args.readingPosition,
            null,
        )
    ) {
        is Result.Success -> {
            hideLoading()
            routeByStatus(
                args,
                result.data.sharedParseStatus,
                result.data.progressPercent,
                result.data.estimatedRemainingSeconds,
            )
        }

        is Result.Failed,
        is Result.Error,
        is Result.EmptyData,
        Result.Idle,
        -> {
            // Loading is hidden on both branches, so the indicator does not stay up after the
            // request ends.
            hideLoading()
            ReaderLogger.warn(
                logTag,
                "retry enable failed: bookId=${args.bookId}, result=$result"
            )
            showToast(loadString(R.string.str_request_failed_please_try_again))
            uiState.value = CalveViaState.RetryRequired
        }
    }
}
