/*
 * Matches the server's share list against the books currently on display, and asks the repository
 * to split the matches into books that must be uploaded first and books that can be shared
 * directly. With nothing to upload, sharing starts at once. Otherwise run suspends while it
 * collects the batch upload flow. Each progress emission updates the share dialog, and the final
 * one hides it and either shares the uploaded books or reports failure.
 */
package com.solviria.app.page.home

import com.solviria.app.R
import app.livedata.Event
import app.log.ReaderLogger
import com.solviria.app.reader.data.model.share.ShareBook
import app.share.ui.ShowGenerateShareDialogUiState

/**
 * 将 [shareBooks] 对应的展示书籍分组：无需上传时直接生成分享，否则先批量上传，再为上传成功的书籍生成分享。
 */
internal class HomeViewModelUploadAndShare(
    private val shareBooks: List<ShareBook>,
    private val model: HomeViewModel,
) {

    suspend fun run() {
        // A set gives a constant-time membership test for each display book, and duplicate ids in
        // shareBooks collapse into one.
        val serverShareBookIds = shareBooks.map { it.bookId }.toSet()
        // The display list is read once as its current value, so books that appear after this call
        // are not matched.
        val selectedBooks = model.bookRepository.getAllDisplayBookListWrapperFlow()
            .value
            .books
            .filter { serverShareBookIds.contains(it.bookId) }
        val (localBooks, notLocalBookIds) = model.bookRepository
            .getPartitionBooks(selectedBooks)
        // With nothing to upload, the second group goes straight to sharing. If it is empty too,
        // for example because no shared id is on display, the request ends as Canceled.
        if (localBooks.isEmpty()) {
            val successBookIds = notLocalBookIds.map { it.bookId }
            if (successBookIds.isEmpty()) {
                model.resetLoadingState()
                model.postShareResult(HomeViewModel.BathShareResult.Canceled)
                model.showToastResource(R.string.book_upload_or_share_cancel)
                return
            }
            model.uploadSuccessBooks(successBookIds)
            return
        }
        // The loading indicator is cleared while the progress dialog is up. It is shown again only
        // when the upload yields successes.
        model.resetLoadingState()
        model.bookRepository
            .uploadBooksBatch(localBooks, notLocalBookIds)
            .collect { progress ->
                ReaderLogger.debug(model.logTag, "uploadAndShare: progress=$progress")
                model.generateShareDialogEvent.setValue(
                    Event(
                        ShowGenerateShareDialogUiState(
                            show = true,
                            totalCount = progress.totalCount,
                            successCount = progress.successCount,
                            failedCount = progress.failedCount,
                            totalPercent = progress.totalPercent,
                        ),
                    ),
                )
                // The finished emission first hides the dialog with the final counts, and only
                // then decides the outcome.
                if (progress.finished) {
                    model.generateShareDialogEvent.setValue(
                        Event(
                            ShowGenerateShareDialogUiState(
                                show = false,
                                totalCount = progress.totalCount,
                                successCount = progress.successCount,
                                failedCount = progress.failedCount,
                                totalPercent = progress.totalPercent,
                            ),
                        ),
                    )
                    // A partial success still shares. For example, 3 books with 1 failure share
                    // the 2 uploaded ids, and only an upload with no successes posts UploadFailed.
                    if (progress.successBookIds.isNotEmpty()) {
                        model.showLoadingState()
                        model.uploadSuccessBooks(progress.successBookIds)
                    } else {
                        model.showToastResource(R.string.book_upload_or_share_cancel)
                        model.postShareResult(
                            HomeViewModel.BathShareResult.UploadFailed,
                        )
                    }
                }
            }
    }
}
