package com.solviria.app.data.model.dto.request.user

/**
 * 提交归因数据请求
 */
data class SubmitAttributionsRequest(
    val reason: String,
    val remark: String,
)
