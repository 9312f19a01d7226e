/*
 * Room entity holding the voice plan chosen for each book, with one row per bookId. The plan is
 * stored as a type and an id, both strings, along with an update timestamp.
 */
package com.solviria.app.reader.data.multirole.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = MultiRoleBookSelectionEntity.TABLE_NAME)
data class MultiRoleBookSelectionEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    @ColumnInfo(name = COLUMN_SELECTED_TYPE)
    val selectedType: String,
    @ColumnInfo(name = COLUMN_SELECTED_ID)
    val selectedId: String,
    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long
) {
    /**
     * The DAO queries interpolate these constants, so renaming one changes the schema and the SQL
     * together.
     */
    companion object {
        const val TABLE_NAME = "multi_role_book_selection"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_SELECTED_TYPE = "selected_type"
        const val COLUMN_SELECTED_ID = "selected_id"
        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
