/*
 * Models the phases of an import session as a sealed set, so a `when` over it can be exhaustive.
 * Stateless phases are singletons, and the rest are data classes carrying a pairing code, an
 * expiry or a reason.
 */
package com.solviria.app.data.model.domain.webimport

sealed class WebImportSessionState {
    object Idle : WebImportSessionState()

    object Connecting : WebImportSessionState()

    object Reconnecting : WebImportSessionState()

    /**
     * expireAt is nullable, so a pairing code may carry no expiry.
     */
    data class WaitingBind(
        val pairingCode: String,
        val expireAt: Long?,
    ) : WebImportSessionState()

    object PairedIdle : WebImportSessionState()

    object Transferring : WebImportSessionState()

    data class Expired(val reason: String?) : WebImportSessionState()

    data class Closed(val reason: String?) : WebImportSessionState()

    data class Error(val message: String?) : WebImportSessionState()
}
