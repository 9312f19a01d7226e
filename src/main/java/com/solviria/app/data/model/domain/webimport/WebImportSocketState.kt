/*
 * Represents connection phases as a sealed set, where Reconnecting carries a retry count and Error
 * holds an optional throwable.
 */
package com.solviria.app.data.model.domain.webimport

sealed class WebImportSocketState {
    object Idle : WebImportSocketState()

    object Connecting : WebImportSocketState()

    object Connected : WebImportSocketState()

    data class Reconnecting(val retryCount: Int) : WebImportSocketState()

    data class Error(val throwable: Throwable?) : WebImportSocketState()
}
