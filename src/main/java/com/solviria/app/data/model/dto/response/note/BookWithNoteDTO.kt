package com.solviria.app.data.model.dto.response.note

/**
 * 图书项DTO，代表有笔记的图书的实体
 *
 * @param bookId 图书ID
 * @param cover 封面
 * @param title 标题
 * @param totalCount 总数
 * @param noteCount 笔记数量
 * @param underlineCount 划线数量
 * @param status 状态
 */
data class BookWithNoteDTO(
    val bookId: String,
    val cover: String?,
    val title: String?,
    val totalCount: Int?,
    val noteCount: Int?,
    val underlineCount: Int?,
    val status: Int?
)
