package com.solviria.app.data.model.dto.request.note

/**
 * 添加笔记请求
 */
data class AddNoteRequest(
    val bookNoteId: String,
    val bookId: String,
    val position: String,
    val originalText: String,
    val chapter: String,
    val note: String? = null,
    val type: Int
)
