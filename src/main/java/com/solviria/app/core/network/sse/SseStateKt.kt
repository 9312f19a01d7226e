/*
 * Helpers that recognise the search-permission-denied outcome, by error code in a Result or by
 * exception type in a ConnectionState.
 */
package com.solviria.app.core.network.sse

import com.solviria.app.core.model.Result

internal fun Result<*>.isSearchPermissionDenied(): Boolean =
    this is Result.Failed && errorCode == SearchPermissionDeniedException.ERROR_CODE

internal fun ConnectionState.isSearchPermissionDeniedError(): Boolean =
    this is ConnectionState.Error && throwable is SearchPermissionDeniedException
