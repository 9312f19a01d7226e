/*
 * Models each state an upload reports: idle, waiting, uploading with progress, or ending in
 * success, cancellation or failure.
 */
package com.solviria.app.core.handler.upload

sealed class UploadResult {
    object Idle : UploadResult()
    object Waiting : UploadResult()
    data class Uploading(val progress: Int) : UploadResult()
    /**
     * fileId is always present, while fileUrl may be null.
     */
    data class Success(val fileId: String, val fileUrl: String?) : UploadResult()
    object Cancelled : UploadResult()
    data class Failed(val error: Throwable) : UploadResult()
}
