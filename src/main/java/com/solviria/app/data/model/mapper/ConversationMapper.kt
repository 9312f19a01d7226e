/*
 * Copies AI conversation sessions and their messages between database entities and domain models,
 * field by field in both directions. Each pair of functions is an exact inverse, so a round trip
 * keeps every field.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.conversation.AIConversationSession
import com.solviria.app.data.model.domain.conversation.Conversation
import com.solviria.data.db.entity.AiConversationSessionEntity
import com.solviria.data.db.entity.ConversationEntity

fun AiConversationSessionEntity.toAIConversationSession(): AIConversationSession {
    return AIConversationSession(
        sessionId = sessionId,
        bookId = bookId,
        sessionName = sessionName,
        createTime = createTime
    )
}

fun AIConversationSession.toAiConversationSessionEntity(): AiConversationSessionEntity {
    return AiConversationSessionEntity(
        sessionId = sessionId,
        bookId = bookId,
        sessionName = sessionName,
        createTime = createTime
    )
}

/**
 * A message links to its session only through sessionId and carries its own sequenceId. Both are
 * copied as given, and nothing here checks that the session exists or that sequence ids are
 * ordered.
 */
fun ConversationEntity.toConversation(): Conversation {
    return Conversation(
        id = id,
        bookId = bookId,
        sessionId = sessionId,
        sequenceId = sequenceId,
        content = content,
        messageType = messageType,
        createdAt = createdAt,
        reference = reference,
        ragState = ragState,
        voteStatus = voteStatus
    )
}

/**
 * Any field added to a message must be added to both this function and
 * ConversationEntity.toConversation, or it will be lost on a round trip.
 */
fun Conversation.toConversationEntity(): ConversationEntity {
    return ConversationEntity(
        id = id,
        bookId = bookId,
        sessionId = sessionId,
        sequenceId = sequenceId,
        content = content,
        messageType = messageType,
        createdAt = createdAt,
        reference = reference,
        ragState = ragState,
        voteStatus = voteStatus
    )
}
