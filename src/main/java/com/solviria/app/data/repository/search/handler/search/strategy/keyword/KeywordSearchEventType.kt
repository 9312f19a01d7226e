package com.solviria.app.data.repository.search.handler.search.strategy.keyword

/**
 * SSE event names of the keyword (traditional and advanced) book search stream: BOOK carries one
 * source's books as a JSON array (the event id names the source), END closes the search.
 */
enum class KeywordSearchEventType(val value: String) {
    BOOK("BOOK"),
    END("END"),
    UNKNOWN("UNKNOWN"),
    ;

    companion object {
        fun fromValue(value: String?): KeywordSearchEventType =
            entries.firstOrNull { it != UNKNOWN && it.value == value } ?: UNKNOWN
    }
}
