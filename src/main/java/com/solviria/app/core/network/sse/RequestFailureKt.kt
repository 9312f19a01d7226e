package com.solviria.app.core.network.sse

import com.solviria.app.core.model.Result

/**
 * A failed request, as opposed to a search the server refused for want of permission
 * (code 200006, see [isSearchPermissionDenied]): the caller may retry it.
 */
internal val Result.Failed.isRequestFailure: Boolean
    get() = !isSearchPermissionDenied()
