/*
 * Maps one conversation message of a book to a Room table row, with the table and column names
 * kept as compile-time constants in the companion so the annotations and any query text share the
 * same strings. Passing id 0 lets Room generate the key on insert. createdAt defaults to the
 * moment the object is built, not the moment it is stored.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus
import com.solviria.data.model.conversation.RagStateType

/**
 * The database row for a single conversation message of a book.
 */
@Entity(tableName = ConversationEntity.TABLE_NAME)
data class ConversationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = COLUMN_BOOK_ID) val bookId: String,
    @ColumnInfo(name = COLUMN_SESSION_ID) val sessionId: String? = null,
    @ColumnInfo(name = COLUMN_SEQUENCE_ID) val sequenceId: String? = null,
    @ColumnInfo(name = COLUMN_CONTENT) val content: String,
    @ColumnInfo(name = COLUMN_MESSAGE_TYPE) val messageType: ConversationMessageType,
    @ColumnInfo(name = COLUMN_CREATED_AT) val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = COLUMN_REFERENCE) val reference: String? = null,
    @ColumnInfo(name = COLUMN_RAG_STATE) val ragState: RagStateType = RagStateType.OFF,
    @ColumnInfo(name = COLUMN_VOTE_STATUS) val voteStatus: ConversationVoteStatus = ConversationVoteStatus.NONE
) {
    /**
     * Constants must stay const so they are usable as annotation arguments; changing a value
     * renames the column in the schema.
     */
    companion object {
        const val TABLE_NAME = "conversations"
        /**
         * The id property has no ColumnInfo, so Room names its column after the property, which
         * this value matches.
         */
        const val COLUMN_ID = "id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_SEQUENCE_ID = "sequence_id"
        const val COLUMN_CONTENT = "content"
        const val COLUMN_MESSAGE_TYPE = "message_type"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_REFERENCE = "reference"
        const val COLUMN_RAG_STATE = "rag_state"
        const val COLUMN_VOTE_STATUS = "vote_status"
    }
}
