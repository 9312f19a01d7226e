/*
 * Bundles a resolved event type, the label it came from, and its payload DTO.
 */
package com.solviria.app.data.model.domain.webimport

import com.solviria.app.data.model.dto.webimport.WebImportPayloadDTO

data class WebImportSocketEvent(
    val type: WebImportServerEventType,
    val rawType: String,
    val payload: WebImportPayloadDTO,
)
