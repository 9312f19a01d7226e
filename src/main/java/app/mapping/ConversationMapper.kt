/*
 * Converts AI conversation sessions and messages between the reader models and the domain models,
 * in both directions. Sessions copy their four fields unchanged. Messages copy their plain fields,
 * translate message type and vote status through same-name enum maps, and pass the RAG state
 * through RagStateMapper. Each direction mirrors the other field by field, so a field added to a
 * model must be added in both functions to survive a round trip.
 */
package app.mapping

import com.solviria.app.data.model.domain.conversation.AIConversationSession
import com.solviria.app.data.model.domain.conversation.Conversation
import app.model.ReaderAiConversationSession
import com.solviria.app.reader.manager.rag.RagStateMapper
import com.solviria.app.reader.model.ReaderConversation
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

/** App <-> domain mapping. */
fun ReaderAiConversationSession.toAiSession() = AIConversationSession(
    sessionId = sessionId,
    bookId = bookId,
    sessionName = sessionName,
    createTime = createTime
)

/**
 * Only messageType, ragState and voteStatus are converted; every other field passes through
 * unchanged.
 */
fun ReaderConversation.toConversation() = Conversation(
    id = id,
    bookId = bookId,
    sessionId = sessionId,
    sequenceId = sequenceId,
    content = content,
    messageType = messageType.toConversationMessageType(),
    createdAt = createdAt,
    reference = reference,
    ragState = RagStateMapper.toStateType(ragState),
    voteStatus = voteStatus.toConversationVoteStatus()
)

/**
 * Each constant maps to the domain constant of the same name. The when has no else branch, so a
 * new reader constant stops compilation here until it is mapped.
 */
fun ReaderConversation.MessageType.toConversationMessageType(): ConversationMessageType {
    return when (this) {
        ReaderConversation.MessageType.SEND -> ConversationMessageType.SEND
        ReaderConversation.MessageType.RECEIVE -> ConversationMessageType.RECEIVE
        ReaderConversation.MessageType.SYSTEM_ERROR -> ConversationMessageType.SYSTEM_ERROR
        ReaderConversation.MessageType.RAG_ACTIVATING -> ConversationMessageType.RAG_ACTIVATING
        ReaderConversation.MessageType.RAG_ERROR -> ConversationMessageType.RAG_ERROR
    }
}

/**
 * Same exhaustive same-name mapping for votes, so for example LIKE becomes LIKE and NONE stays
 * NONE.
 */
fun ReaderConversation.VoteStatus.toConversationVoteStatus(): ConversationVoteStatus {
    return when (this) {
        ReaderConversation.VoteStatus.NONE -> ConversationVoteStatus.NONE
        ReaderConversation.VoteStatus.LIKE -> ConversationVoteStatus.LIKE
        ReaderConversation.VoteStatus.DISLIKE -> ConversationVoteStatus.DISLIKE
    }
}

/**
 * Reverses toAiSession by copying the same four fields back.
 */
fun AIConversationSession.toSessionRecord() = ReaderAiConversationSession(
    sessionId = sessionId,
    bookId = bookId,
    sessionName = sessionName,
    createTime = createTime
)

/**
 * Reverses toConversation, using RagStateMapper.fromStateType and the private enum maps below.
 */
fun Conversation.toReaderConversation() = ReaderConversation(
    id = id,
    bookId = bookId,
    sessionId = sessionId,
    sequenceId = sequenceId,
    content = content,
    messageType = messageType.toReaderMessageType(),
    createdAt = createdAt,
    reference = reference,
    ragState = RagStateMapper.fromStateType(ragState),
    voteStatus = voteStatus.toReaderVoteStatus()
)

/**
 * This is private because, in this file, only toReaderConversation needs the domain-to-reader
 * direction.
 */
private fun ConversationMessageType.toReaderMessageType(): ReaderConversation.MessageType {
    return when (this) {
        ConversationMessageType.SEND -> ReaderConversation.MessageType.SEND
        ConversationMessageType.RECEIVE -> ReaderConversation.MessageType.RECEIVE
        ConversationMessageType.SYSTEM_ERROR -> ReaderConversation.MessageType.SYSTEM_ERROR
        ConversationMessageType.RAG_ACTIVATING -> ReaderConversation.MessageType.RAG_ACTIVATING
        ConversationMessageType.RAG_ERROR -> ReaderConversation.MessageType.RAG_ERROR
    }
}

private fun ConversationVoteStatus.toReaderVoteStatus(): ReaderConversation.VoteStatus {
    return when (this) {
        ConversationVoteStatus.NONE -> ReaderConversation.VoteStatus.NONE
        ConversationVoteStatus.LIKE -> ReaderConversation.VoteStatus.LIKE
        ConversationVoteStatus.DISLIKE -> ReaderConversation.VoteStatus.DISLIKE
    }
}
