/*
 * Carries one book's metadata and its list of online sources; every field may be null.
 */
package com.solviria.app.data.model.dto.response

data class WebBookOnlineSourceDetailDTO(
    val bookUnifiedId: String? = null,
    val title: String? = null,
    val primaryAuthor: String? = null,
    val coverUrl: String? = null,
    val description: String? = null,
    val sources: List<WebBookOnlineSourceDTO>? = null
)
