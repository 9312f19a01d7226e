package com.solviria.app.data.model.dto.webimport

/**
 * WebSocket 消息载荷
 */
data class WebImportPayloadDTO(
    val importType: String? = null,
    val sessionId: String? = null,
    val sessionToken: String? = null,
    val clientType: String? = null,
    val pairingCode: String? = null,
    val expireAt: Long? = null,
    val transferId: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileType: String? = null,
    val receiverType: String? = null,
    val progress: Int? = null,
    val fileId: String? = null,
    val fileHash: String? = null,
    val tempFileId: String? = null,
    val downloadUrl: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val activeTransfers: List<WebImportPayloadDTO>? = null,
)
