package com.solviria.app.data.model.dto.response.ai

/**
 * AI示例Prompt分组及其提示词列表。
 * group: 分组标识。
 * tips: 该分组下的提示词集合。
 */
data class ExamplePromptGroupDTO(
    val group: String,
    val tips: List<String>
)
