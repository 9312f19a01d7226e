/*
 * Moshi-parsed chunk of a streamed reply that exposes its payload as a non-null string and can
 * check whether it belongs to the current session and sequence.
 */
package com.solviria.app.reader.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReaderConversationStreamResponse(
    @Json(name = "sessionId") val sessionId: String? = null,
    @Json(name = "sequenceId") val sequenceId: String? = null,
    @Json(name = "data") internal val rawData: String? = null,
) {
    val data: String get() = rawData ?: ""

    /**
     * A chunk is rejected only when both ids are non-null and differ, so a null on either side
     * passes; for example, session "a" against null matches.
     */
    fun matches(currentSessionId: String?, currentSequenceId: String?): Boolean {
        if (sessionId != null && currentSessionId != null && sessionId != currentSessionId) {
            return false
        }
        if (sequenceId != null && currentSequenceId != null && sequenceId != currentSequenceId) {
            return false
        }
        return true
    }

    override fun toString(): String =
        "ReaderConversationStreamResponse(sessionId=$sessionId, sequenceId=$sequenceId, data=$rawData)"
}
