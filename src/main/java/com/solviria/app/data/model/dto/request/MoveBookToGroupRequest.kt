package com.solviria.app.data.model.dto.request

/** 移动书籍到分组请求 */
data class MoveBookToGroupRequest(
    val groupId: Int?,
    val bookIds: List<String>
)
