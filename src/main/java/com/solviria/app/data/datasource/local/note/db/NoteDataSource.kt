package com.solviria.app.data.datasource.local.note.db

import com.solviria.data.db.entity.NoteEntity

/** 笔记数据源接口 */
interface NoteDataSource {
    /** 根据主键删除笔记 */
    suspend fun deleteNoteById(id: String)

    /** 根据 id 批量删除笔记 */
    suspend fun deleteNotesByIds(ids: List<String>)

    /** 获取存在未同步笔记的 bookId */
    suspend fun getBookIdsOfUnSyncedNotes(): List<String>

    /** 将笔记标记为已同步 */
    suspend fun markNoteSynced(noteId: String)

    /** 根据 bookId 获取笔记 */
    suspend fun getNotesByBookId(bookId: String): List<NoteEntity>

    /** 按 bookId 分组一次性拉取所有笔记 */
    suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>>

    /** 插入笔记 */
    suspend fun insertNote(note: NoteEntity)

    /** 更新笔记 */
    suspend fun updateNote(note: NoteEntity)

    /** 根据 id 获取笔记 */
    suspend fun getNoteById(id: String): NoteEntity?

    /** 替换 bookId */
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)
}
