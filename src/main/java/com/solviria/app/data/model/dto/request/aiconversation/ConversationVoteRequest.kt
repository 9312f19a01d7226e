/*
 * Carries an integer vote for the exchange identified by session and sequence id.
 */
package com.solviria.app.data.model.dto.request.aiconversation

data class ConversationVoteRequest(
    val sessionId: String,
    val sequenceId: String,
    val vote: Int
)
