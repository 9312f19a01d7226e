/*
 * Groups a type string, a locator value and a fallback, each null by default.
 */
package com.solviria.app.data.model.dto.request.bookmark

data class BookmarkLocatorDTO(
    val type: String? = null,
    val value: BookmarkLocatorValueDTO? = null,
    val fallback: BookmarkFallbackDTO? = null
)
