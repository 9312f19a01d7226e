/*
 * Maps one conversation message to a Room row in the conversations table, tied to a book through
 * an indexed book_id column, with optional session and sequence ids.
 */
package com.solviria.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.solviria.app.data.model.domain.conversation.Conversation

/**
 * 対話履歴エンティティ
 * 会話履歴を保存
 * 書籍に紐づいて保存される
 */
@Entity(
    tableName = ConversationEntity.TABLE_NAME,
    indices = [Index(value = ["book_id"])]
)
/**
 * An id of 0 lets Room assign the row id on insert; createdAt is read from the clock when the
 * object is built, not when it is saved.
 */
data class ConversationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    
    @ColumnInfo(name = COLUMN_SESSION_ID)
    val sessionId: String? = null,
    
    @ColumnInfo(name = COLUMN_SEQUENCE_ID)
    val sequenceId: String? = null,
    
    @ColumnInfo(name = COLUMN_CONTENT)
    val content: String,
    
    @ColumnInfo(name = COLUMN_MESSAGE_TYPE)
    val messageType: Conversation.MessageType,
    
    @ColumnInfo(name = COLUMN_CREATED_AT)
    val createdAt: Long = System.currentTimeMillis(),
    
    @ColumnInfo(name = COLUMN_REFERENCE)
    val reference: String? = null
) {
    /**
     * The index above spells "book_id" literally, so it must stay equal to COLUMN_BOOK_ID.
     */
    companion object {
        const val TABLE_NAME = "conversations"
        
        const val COLUMN_ID = "id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_SEQUENCE_ID = "sequence_id"
        const val COLUMN_CONTENT = "content"
        const val COLUMN_MESSAGE_TYPE = "message_type"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_REFERENCE = "reference"
    }
}
