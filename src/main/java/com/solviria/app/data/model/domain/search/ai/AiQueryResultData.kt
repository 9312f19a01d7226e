package com.solviria.app.data.model.domain.search.ai

/**
 * Represents a single book suggestion from the AI search results.
 */
data class AiQueryResultData(
    val title: String,
    val author: String,
    val recommendedWords: String,
    val cover: String? = null
)
