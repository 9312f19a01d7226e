/*
 * Converts reader book state between the persistence entity and the app state model, copying the
 * same five fields one-to-one in each direction.
 */
package app.share.mapping

import app.state.ReaderBookState
import reader.entity.ReaderBookStateEntity

fun ReaderBookStateEntity.toState(): ReaderBookState = ReaderBookState(
    bookId = bookId,
    isNovel = isNovel,
    novelJudgeRuleVersion = novelJudgeRuleVersion,
    createdAt = createdAt,
    updatedAt = updatedAt
)

/**
 * Inverse of toState, so a round trip keeps all five fields.
 */
fun ReaderBookState.toEntity(): ReaderBookStateEntity = ReaderBookStateEntity(
    bookId = bookId,
    isNovel = isNovel,
    novelJudgeRuleVersion = novelJudgeRuleVersion,
    createdAt = createdAt,
    updatedAt = updatedAt
)
