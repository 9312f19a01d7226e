/*
 * Room entity for ai_conversations_session, one row per chat session keyed by sessionId and tied
 * to a book by bookId. createTime defaults to the wall-clock milliseconds when the object is
 * built, not when the row is inserted.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户对话session表
 */
@Entity(tableName = AiConversationSessionEntity.TABLE_NAME)
data class AiConversationSessionEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_SESSION_ID)
    val sessionId: String,              // 会话ID
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,                 // 书籍ID
    @ColumnInfo(name = COLUMN_SESSION_NAME)
    val sessionName: String,            // 会话名称
    @ColumnInfo(name = COLUMN_CREATE_TIME)
    val createTime: Long = System.currentTimeMillis() // 创建时间
) {
    /**
     * The annotations above read these names, so the Kotlin fields and the SQL column names stay
     * in one place.
     */
    companion object {
        const val TABLE_NAME = "ai_conversations_session"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_SESSION_NAME = "session_name"
        const val COLUMN_CREATE_TIME = "create_time"
    }
}
