package com.solviria.app.reader.data.multirole.network.request

/**
 * 开启多角色朗读时使用的请求体。
 * 请求体字段：
 * - bookId：必填，当前打开的书籍 ID。
 * - lang：必填，当前阅读语言代码。
 * - position：必填，语音生成的起始位点。
 * - chapterId：可选，章节 ID。
 */
data class MultiRoleEnableRequest(
    val bookId: String,
    val lang: String,      // 当前用户语言
    val position: String,
    val chapterId: String? = null,
)
