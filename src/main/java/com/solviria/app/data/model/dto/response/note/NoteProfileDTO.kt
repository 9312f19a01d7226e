package com.solviria.app.data.model.dto.response.note

/**
 * 笔记概览信息DTO
 */
data class NoteProfileDTO(
    /**
     * 笔记数量
     */
    val totalCount: Int
)
