package com.solviria.app.data.model.dto.request

/** 查询封面列表请求 */
data class QueryRecommendCoverRequest(
    val bookId: String,
    val fileHash: String,
    val fileName: String,
    val author: String,
)
