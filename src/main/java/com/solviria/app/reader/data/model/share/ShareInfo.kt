/*
 * Holds share metadata, with every field nullable.
 */
package com.solviria.app.reader.data.model.share

data class ShareInfo(
    val shareId: String?,
    val coverUrl: String?,
    val title: String?,
    val descrption: String?,
    val url: String?
)
