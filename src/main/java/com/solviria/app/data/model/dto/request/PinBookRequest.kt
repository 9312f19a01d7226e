package com.solviria.app.data.model.dto.request

/** 置顶/取消置顶请求 */
data class PinBookRequest(
    val bookId: String,
    val pinned: Boolean,
    val pinTime: Long
)
