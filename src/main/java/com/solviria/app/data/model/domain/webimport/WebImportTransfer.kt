/*
 * Holds one web import transfer as a record of read-only values: file metadata, receiver,
 * lifecycle state, server-side identifiers, error details and local download counters, which
 * default to null or zero.
 */
package com.solviria.app.data.model.domain.webimport

data class WebImportTransfer(
    val transferId: String,
    val importType: WebImportType,
    val fileName: String,
    val fileSize: Long,
    val fileType: String?,
    val receiverType: WebImportReceiverType,
    val progress: Int,
    val state: WebImportTransferState,
    val fileId: String?,
    val fileHash: String?,
    val tempFileId: String?,
    val downloadUrl: String?,
    val expireAt: Long?,
    val errorCode: String?,
    val errorMessage: String?,
    val createdOrder: Long,
    val localFilePath: String? = null,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val speedBytesPerSecond: Long = 0,
) {
    /**
     * Returns true for Ready, Downloading, Importing and Success, and false for Created, Uploading
     * and Failed.
     */
    fun canIgnoreUploadProgress(): Boolean = state == WebImportTransferState.Ready ||
        state == WebImportTransferState.Downloading ||
        state == WebImportTransferState.Importing ||
        state == WebImportTransferState.Success
}
