/*
 * Declares a web import session contract: callers watch one state flow while starting (book by
 * default), refreshing, restarting or closing a session, and retry a single transfer by id.
 */
package com.solviria.app.data.repository.webimport

import com.solviria.app.data.model.domain.webimport.WebImportRepositoryState
import com.solviria.app.data.model.domain.webimport.WebImportType
import kotlinx.coroutines.flow.StateFlow

interface IWebImportRepository {
    val state: StateFlow<WebImportRepositoryState>
    fun startSession(importType: WebImportType = WebImportType.BOOK)
    fun refreshOrRestartSession()
    fun closeSession()
    fun retryTransfer(transferId: String)
}
