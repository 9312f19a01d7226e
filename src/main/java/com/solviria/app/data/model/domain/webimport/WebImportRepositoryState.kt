/*
 * Holds an import's state, defaulting to an idle BOOK import with no session id, token or
 * transfers.
 */
package com.solviria.app.data.model.domain.webimport

data class WebImportRepositoryState(
    val importType: WebImportType = WebImportType.BOOK,
    val sessionState: WebImportSessionState = WebImportSessionState.Idle,
    val sessionId: String? = null,
    val sessionToken: String? = null,
    val transfers: List<WebImportTransfer> = emptyList(),
)
