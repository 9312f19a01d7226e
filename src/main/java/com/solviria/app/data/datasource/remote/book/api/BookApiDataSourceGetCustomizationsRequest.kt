/*
 * Fetches a book's customizations for a list of keys from BookshelfService, running the call
 * inside executeRequest so it comes back as a Result.
 */
package com.solviria.app.data.datasource.remote.book.api

import com.solviria.app.core.network.executeRequest
import app.remote.BookshelfService
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.CustomizationDTO

internal suspend fun getCustomizationsRequest(
    service: BookshelfService,
    bookId: String,
    keyList: List<String>
): Result<List<CustomizationDTO>> {
    return executeRequest {
        // The keys are sent as one comma-joined string, so ["font", "theme"] becomes "font,theme".
        val keyListArray = keyList.joinToString(separator = ",")
        service.getCustomizations(bookId, keyListArray)
    }
}
