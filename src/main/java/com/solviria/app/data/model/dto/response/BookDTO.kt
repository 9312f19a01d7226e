/*
 * Describes one book as received in a response. Moshi @Json annotations map the JSON keys bookFile
 * and sourceS3Id onto bookFileUrl and s3Id.
 */
package com.solviria.app.data.model.dto.response

import com.squareup.moshi.Json

/**
 * bookId is the only non-null property without a default. sourcePdbId and groupId are var, so they
 * can be changed after the object is built.
 */
data class BookDTO(
    val bookId: String,
    val title: String?,
    val author: String?,
    val cover: String?,
    @Json(name = "bookFile")
    val bookFileUrl: String?,
    val sourceUrl: String?,
    val sourceFileType: String?,
    val sourceFileMd5: String?,
    val progress: String?,
    val currentPosition: String?,
    val lastReadAt: Long?,
    val status: Int?,
    val deletedAt: Long?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val orderTime: Long?,
    val pinned: Boolean? = false,
    val pinTime: Long? = 0,
    @Json(name = "sourceS3Id")
    val s3Id: String?,
    val existed: Boolean = false,

    var sourcePdbId: String? = "",
    var groupId: Int? = null,
    val source: Int? = null,
    val onlineSource: WebBookOnlineSourceDTO? = null,
    val specifiedLang: String? = null
)
