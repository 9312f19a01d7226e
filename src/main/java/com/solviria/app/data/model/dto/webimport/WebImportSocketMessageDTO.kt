/*
 * Wraps a downstream WebSocket message and gives callers null-free access to its event name and
 * payload.
 */
package com.solviria.app.data.model.dto.webimport

/**
 * WebSocket 下行消息
 */
data class WebImportSocketMessageDTO(
    val event: String? = null,
    val payload: WebImportPayloadDTO? = null,
) {
    /**
     * A missing event becomes an empty string, so callers can compare event names without a null
     * check.
     */
    fun eventName(): String = event.orEmpty()

    fun mergedPayload(): WebImportPayloadDTO {
        // With no payload, an empty DTO with every field null is returned, so callers can read
        // fields directly.
        if (payload == null) {
            return WebImportPayloadDTO()
        }
        // Each field gets its own value (clientType by default), so the result equals payload
        // field by field.
        return payload.copy(
            importType = payload.importType,
            sessionId = payload.sessionId,
            sessionToken = payload.sessionToken,
            pairingCode = payload.pairingCode,
            expireAt = payload.expireAt,
            transferId = payload.transferId,
            fileName = payload.fileName,
            fileSize = payload.fileSize,
            fileType = payload.fileType,
            receiverType = payload.receiverType,
            progress = payload.progress,
            fileId = payload.fileId,
            fileHash = payload.fileHash,
            tempFileId = payload.tempFileId,
            downloadUrl = payload.downloadUrl,
            errorCode = payload.errorCode,
            errorMessage = payload.errorMessage,
            activeTransfers = payload.activeTransfers,
        )
    }
}
