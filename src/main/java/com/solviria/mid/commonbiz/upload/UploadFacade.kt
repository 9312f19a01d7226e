/*
 * Sends each upload through the shared chunked upload manager with the common file delegate as its
 * handler, and forwards task checks and cancellation to that same manager.
 */
package com.solviria.mid.commonbiz.upload

import com.solviria.app.core.handler.upload.ChunkedUploadManager
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.handler.upload.UploadResult
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.CancellationException

class UploadFacade(
    private val uploadManager: ChunkedUploadManager,
    private val commonDelegate: CommonFileUploadDelegate
) {
    /**
     * 观察上传。 Observe a single upload.
     */
    fun observeUpload(params: UploadFileParams): Flow<UploadResult> {
        return uploadManager.upload(params, commonDelegate)
    }

    fun isTaskRunning(taskId: String): Boolean {
        return uploadManager.isUploading(taskId)
    }


    /**
     * The predicate receives upload params, not task ids, so callers can find a task by file
     * details.
     */
    fun containsTask(block:(params: UploadFileParams  ) -> Boolean): Boolean {
        return uploadManager.anyTaskMatches(block)
    }

    /**
     * 取消所有进行中的上传任务。 Cancel all in-flight upload tasks.
     */
    fun cancel(e: CancellationException? = null) {
        // A null cause is passed on unchanged to the manager.
        uploadManager.cancelAllTasks(e)
    }
}
