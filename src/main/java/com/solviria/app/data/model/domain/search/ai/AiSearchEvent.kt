/*
 * Models each kind of event streamed by the AI search API as a sealed subtype, so a consumer's
 * exhaustive when must handle all nine. Each subtype's value defaults to its own uppercase event
 * tag. The payload-carrying subtypes hold a text chunk, overall text, a list of book results,
 * optional extra suggestions, or an error message.
 */
package com.solviria.app.data.model.domain.search.ai

/**
 * Represents the various streaming events received from the AI search API.
 */
sealed class AiSearchEvent {
    /**
     * Constructor parameter with a default, so a caller may pass another tag; nothing ties value
     * to the subtype.
     */
    abstract val value: String

    override fun toString(): String = when (this) {
        is KeywordQuery -> "KeywordQuery(value=$value)"
        is AiQueryProcess -> "AiQueryProcess(value=$value, chunk=$chunk)"
        is AiQueryOverall -> "AiQueryOverall(value=$value, text=$text)"
        is AiQueryResult -> "AiQueryResult(value=$value, results=$results)"
        is AiQueryExtra -> "AiQueryExtra(value=$value, data=$data)"
        is InvalidQuery -> "InvalidQuery(value=$value)"
        is End -> "End(value=$value)"
        is Error -> "Error(value=$value, message=$message)"
        is Unknown -> "Unknown(value=$value, rawData=$rawData)"
    }

    data class KeywordQuery(override val value: String = "KEYWORD_QUERY") : AiSearchEvent()
    data class AiQueryProcess(override val value: String = "AI_QUERY_PROCESS", val chunk: String) : AiSearchEvent()
    data class AiQueryOverall(override val value: String = "AI_QUERY_OVERALL", val text: String) : AiSearchEvent()
    data class AiQueryResult(override val value: String = "AI_QUERY_RESULT", val results: List<AiQueryResultData>) : AiSearchEvent()
    /**
     * Data may be null when the event carries no extra payload.
     */
    data class AiQueryExtra(override val value: String = "AI_QUERY_EXTRA", val data: AiQueryExtraData?) : AiSearchEvent()
    data class InvalidQuery(override val value: String = "INVALID_QUERY") : AiSearchEvent()
    data class End(override val value: String = "END") : AiSearchEvent()
    data class Error(override val value: String = "ERROR", val message: String) : AiSearchEvent()
    /**
     * RawData defaults to null when no source text is kept.
     */
    data class Unknown(override val value: String = "UNKNOWN", val rawData: String? = null) : AiSearchEvent()
}
