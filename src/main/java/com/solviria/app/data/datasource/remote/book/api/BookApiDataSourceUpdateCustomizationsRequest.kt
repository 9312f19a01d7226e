/*
 * Pushes a caller-built CustomizationRequest to BookshelfService inside executeRequest, returning
 * a Result whose body is typed as Any.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.BookshelfService
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.CustomizationRequest

internal suspend fun updateCustomizationsRequest(
    service: BookshelfService,
    request: CustomizationRequest
): Result<Any> {
    return executeRequest {
        service.updateCustomizations(request)
    }
}
