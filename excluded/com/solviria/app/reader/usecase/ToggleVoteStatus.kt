/*
 * Sends a vote for a conversation to the repository, then records the new vote status locally.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.core.model.Result
import com.solviria.app.reader.model.ReaderConversation
import app.log.ReaderLogger

internal suspend fun AiConversationUseCase.toggleVoteStatus(conversation: ReaderConversation, newVoteStatus: ReaderConversation.VoteStatus) {
    ReaderLogger.debug("AiConversationUseCase", "toggleVote newVoteStatus=$newVoteStatus")

    //发起投票请求
    val result = conversationRepository?.voteConversation(
        conversation = conversation,
        voteStatus = newVoteStatus.value
    )

    // A failed or null result is only logged; the local update below runs regardless.
    if (result !is Result.Success) {
        ReaderLogger.warn("AiConversationUseCase", "toggleVote error result=${result}")
    }

    // 更新本地投票状态
    try {
        // Only this local write is guarded; exceptions from voteConversation reach the caller.
        conversationRepository?.updateVoteStatus(conversation.id, newVoteStatus)
    } catch (e: Exception) {
        ReaderLogger.error("AiConversationUseCase", "Failed to updateConversationVoteStatus", e)
    }
}
