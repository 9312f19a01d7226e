/*
 * Declares a single suspend operation that sends a conversation vote and reports the outcome as a
 * Result.
 */
package com.solviria.app.data.datasource.remote.aiconversation

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.aiconversation.ConversationVoteRequest

interface AiConversationDataSource {
    suspend fun toggleVote(request: ConversationVoteRequest): Result<Any>
}
