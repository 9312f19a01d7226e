/*
 * Declares the contract for a web import socket connection: incoming server events arrive on a
 * shared flow, connection progress on a state flow, and callers drive it with connect, send and
 * close.
 */
package com.solviria.app.data.datasource.remote.webimport

import com.solviria.app.data.model.domain.webimport.WebImportClientEventType
import com.solviria.app.data.model.domain.webimport.WebImportSocketEvent
import com.solviria.app.data.model.domain.webimport.WebImportSocketState
import com.solviria.app.data.model.domain.webimport.WebImportType
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface WebImportSocketClient {
    val events: SharedFlow<WebImportSocketEvent>
    val state: StateFlow<WebImportSocketState>

    fun connect()
    /**
     * Every argument after event is optional and defaults to null, so callers pass only the fields
     * that the client event needs.
     */
    fun send(
        event: WebImportClientEventType,
        clientType: String? = null,
        importType: WebImportType? = null,
        sessionId: String? = null,
        sessionToken: String? = null,
        transferId: String? = null,
        tempFileId: String? = null,
    )

    fun close()
}
