/*
 * Maps one reading note to a Room row in the notes table: a text passage a user selected in a
 * book, its CFI string, chapter, optional note text, integer type, status and sync codes, and
 * creation and update times, indexed by book_id.
 */
package com.solviria.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 読書メモエンティティ
 * ユーザーが選択したテキスト断片と関連メタデータを保存
 */
@Entity(
    tableName = NoteEntity.TABLE_NAME,
    indices = [Index(value = ["book_id"])]
)
/**
 * The primary key is a caller-supplied String, not generated, so every insert needs a distinct id;
 * noteId is a separate column with no uniqueness rule here.
 */
data class NoteEntity(

    @PrimaryKey()
    @ColumnInfo(name = COLUMN_ID)
    val id: String,

    @ColumnInfo(name = COLUMN_NOTE_ID)
    val noteId: String,

    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    
    @ColumnInfo(name = COLUMN_COMPLETE_CFI)
    val completeCfi: String,
    
    @ColumnInfo(name = COLUMN_ORIGINAL_TEXT)
    val originalText: String,
    
    @ColumnInfo(name = COLUMN_CHAPTER)
    val chapter: String?,

    @ColumnInfo(name = COLUMN_TYPE)
    val type: Int,
    
    @ColumnInfo(name = COLUMN_NOTE)
    val note: String? = null,
    
    @ColumnInfo(name = COLUMN_STATUS)
    val status: Int,

    @ColumnInfo(name = COLUMN_SYNCED)
    val synced: Int,
    
    @ColumnInfo(name = COLUMN_CREATED_AT)
    val createdAt: Long = System.currentTimeMillis(),
    
    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * The index above spells "book_id" literally, so it must stay equal to COLUMN_BOOK_ID.
     */
    companion object {
        const val TABLE_NAME = "notes"
        
        const val COLUMN_NOTE_ID = "note_id"
        const val COLUMN_ID = "id"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_COMPLETE_CFI = "complete_cfi"
        const val COLUMN_ORIGINAL_TEXT = "original_text"
        const val COLUMN_CHAPTER = "chapter"
        const val COLUMN_NOTE = "note"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"
        const val COLUMN_TYPE = "type"
        const val COLUMN_STATUS = "status"
        const val COLUMN_SYNCED = "synced"
    }
}
