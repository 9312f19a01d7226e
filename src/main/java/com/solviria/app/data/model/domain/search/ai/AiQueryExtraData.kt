package com.solviria.app.data.model.domain.search.ai

/**
 * Extra data contained within an AI_QUERY_EXTRA event.
 */
data class AiQueryExtraData(
    val suggestions: List<String>? = emptyList()
)
