/*
 * Fetches the book's shared parse state from the repository, passes each successful reading to the
 * view model's routeByStatus, and stops once a terminal status arrives. Failed, error, empty and
 * idle results are only logged. In every non-terminal case the loop waits and tries again, so it
 * runs until a terminal status or until the calling coroutine is cancelled.
 */
package com.solviria.app.reader.page.multirole

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import kotlinx.coroutines.delay

/**
 * 每隔 5 秒轮询一次书籍的多角色解析状态，直到进入终态。
 */
internal suspend fun pollBookStatus(
    viewModel: MultiRoleDialogueConfigViewModel,
    repository: com.solviria.app.reader.data.multirole.repository.MultiRoleRepository,
    args: MultiRoleDialogueConfigArgs
) {
    // The return below is the only exit; otherwise cancellation at the delay suspension point ends
    // the loop.
    while (true) {
        when (val result = repository.getBookState(args.bookId)) {
            is Result.Success -> {
                val status = result.data.sharedParseStatus
                ReaderLogger.debug(
                    viewModel.logTag,
                    "poll status success: bookId=${args.bookId}, status=$status, progress=${result.data.progressPercent}"
                )
                // Routing comes before the terminal check, so the final status also reaches the
                // view model before polling stops.
                viewModel.routeByStatus(
                    args = args,
                    status = status,
                    progressPercent = result.data.progressPercent,
                    estimatedRemainingSeconds = result.data.estimatedRemainingSeconds
                )
                // Four statuses end polling; any other status, such as one still reporting 40
                // percent progress, falls through to the delay and is polled again.
                if (status == MultiRoleParseStatus.SUCCESS ||
                    status == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED ||
                    status == MultiRoleParseStatus.FAILED ||
                    status == MultiRoleParseStatus.NOT_ENABLED
                ) {
                    ReaderLogger.debug(viewModel.logTag, "stop status polling: terminal status=$status")
                    return
                }
            }

            is Result.Failed ->
                ReaderLogger.warn(viewModel.logTag, "poll status failed: bookId=${args.bookId}, result=$result")

            is Result.Error ->
                ReaderLogger.warn(viewModel.logTag, "poll status error: bookId=${args.bookId}, ${result.exception.message}")

            is Result.EmptyData ->
                ReaderLogger.warn(viewModel.logTag, "poll status empty data: bookId=${args.bookId}")

            Result.Idle ->
                ReaderLogger.warn(viewModel.logTag, "poll status idle: bookId=${args.bookId}")
        }
        // Runs after every attempt, failures included, so a request that keeps failing is retried
        // every 5 seconds with no limit.
        delay(5000L)
    }
}
