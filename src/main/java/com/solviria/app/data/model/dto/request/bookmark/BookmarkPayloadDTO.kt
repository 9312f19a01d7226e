/*
 * Carries a bookmark's required id; chapter and locator default to null when omitted.
 */
package com.solviria.app.data.model.dto.request.bookmark

data class BookmarkPayloadDTO(
    val id: String,
    val chapter: String? = null,
    val locator: BookmarkLocatorDTO? = null,
)
