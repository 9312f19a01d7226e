package com.solviria.app.data.model.dto.request.note

/** 批量添加笔记请求 */
data class BatchAddNoteRequest(
    val bookNoteId: String,
    val bookId: String,
    val position: String,
    val originalText: String,
    val chapter: String,
    val note: String? = null,
    val type: Int
)
