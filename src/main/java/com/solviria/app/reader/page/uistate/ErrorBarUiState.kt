/*
 * Holds the error bar state; both click callbacks default to empty lambdas, so callers may leave
 * them out.
 */
package com.solviria.app.reader.page.uistate

data class ErrorBarUiState(
    val message: String,
    val canTryAgain: Boolean,
    val isVisible: Boolean,
    val tryAgainClick: () -> Unit={},
    val closeClick: () -> Unit={},
    val showOver200Error: Boolean
)
