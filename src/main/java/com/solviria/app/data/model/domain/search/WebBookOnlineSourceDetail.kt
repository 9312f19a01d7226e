/*
 * Joins one unified book's title, author, cover and description with its per-site sources.
 */
package com.solviria.app.data.model.domain.search

data class WebBookOnlineSourceDetail(
    val bookUnifiedId: String,
    val title: String,
    val primaryAuthor: String,
    val coverUrl: String,
    val description: String,
    val sources: List<WebBookOnlineSource>,
)
