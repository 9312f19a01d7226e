/*
 * Wraps the repository's EPUB download in a flow of TaskResult values: a zero progress first, then
 * repository-reported progress, then one Success or Failure.
 */
package com.solviria.app.reader.manager.conversion.download

import android.net.Uri
import book.transfer.TaskResult
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.page.ReaderRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Use case responsible for downloading a converted book.
 */
class DownloadConvertedBookUseCase {
    /**
     * Cold: each collection starts a new download.
     */
    fun download(
        originalUri: Uri,
        config: OpenConfig,
        downloadUrl: String,
    ): Flow<TaskResult<Uri>> {
        // Progress callbacks use trySend, so an update may be dropped rather than suspend the
        // callback.
        return channelFlow {
            // Initial progress trigger
            send(TaskResult.Progress(0))

            val bookId = config.bookId

            // Delegate to repository
            val result =
                ReaderRepository.downloadEpub(
                    bookId = bookId,
                    uri = originalUri,
                    downloadUrl = downloadUrl,
                ) { progress ->
                    trySend(TaskResult.Progress(progress))
                }

            // Any non-Success result, including Idle, becomes a Failure wrapping the result's
            // string form.
            if (result is Result.Success) {
                send(TaskResult.Success(result.data))
            } else {
                send(TaskResult.Failure(Exception(result.toString())))
            }
        }
    }
}
