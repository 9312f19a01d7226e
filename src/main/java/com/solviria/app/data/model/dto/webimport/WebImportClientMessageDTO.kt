package com.solviria.app.data.model.dto.webimport

/**
 * 客户端上行消息
 */
data class WebImportClientMessageDTO(
    val event: String,
    val requestId: String,
    val payload: WebImportPayloadDTO? = null,
)
