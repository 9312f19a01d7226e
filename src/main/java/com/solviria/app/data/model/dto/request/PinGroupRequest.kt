package com.solviria.app.data.model.dto.request

/** 置顶/取消置顶分组请求 */
data class PinGroupRequest(
    val groupId: Int,
    val pinned: Boolean,
    val pinTime: Long
)
