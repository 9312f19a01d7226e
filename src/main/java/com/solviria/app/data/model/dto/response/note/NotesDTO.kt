package com.solviria.app.data.model.dto.response.note

/**
 * 笔记信息列表DTO
 */
data class NotesDTO(
    /**
     * 笔记信息列表
     */
    val notes: List<NoteDTO>?,
    /**
     * 是否还有更多数据
     */
    val hasMore: Boolean?
)
