package com.solviria.app.data.model.dto.request.note

/** 组合笔记请求 */
data class CombineNoteRequest(
    val bookId: String,
    val position: String,
    val originalText: String,
    val chapter: String,
    val note: String? = null,
    val type: Int,
    val oldNotes: List<String>
)
