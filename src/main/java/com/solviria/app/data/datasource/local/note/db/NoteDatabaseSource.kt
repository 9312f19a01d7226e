/*
 * Serves note records by forwarding each call to the note DAO of the migrator's current database.
 * If that database is null, writes are skipped, list and map reads come back empty, and single
 * lookups return null. Sync state is an integer flag, where 0 marks a note as unsynced and 1 as
 * synced.
 */
package com.solviria.app.data.datasource.local.note.db

import app.cache.db.NoteDao
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.manager.GuestDataMigrator

/** 笔记数据库数据源 */
class NoteDatabaseSource (
    private val appDBManager: GuestDataMigrator
) : NoteDataSource {
    private fun getNoteDao(): NoteDao? =
        appDBManager.database?.getNoteDao()

    /** 根据主键删除笔记 */
    override suspend fun deleteNoteById(id: String) {
        getNoteDao()?.deleteById(id)
    }

    /** 根据 id 删除笔记 */
    override suspend fun deleteNotesByIds(ids: List<String>) {
        getNoteDao()?.deleteByIds(ids)
    }

    /** 获取存在未同步笔记的 bookId */
    override suspend fun getBookIdsOfUnSyncedNotes(): List<String> {
        // Asks for the book ids of notes whose synced flag is 0, the value that markNoteSynced
        // replaces with 1.
        return getNoteDao()?.getBookIdsBySynced(0) ?: listOf()
    }

    /** 将笔记标记为已同步 */
    override suspend fun markNoteSynced(noteId: String) {
        // Reads the note, copies it with synced set to 1 and writes it back; an unknown id changes
        // nothing.
        getNoteDao()?.let { dao -> dao.getById(noteId)?.let { dao.update(it.copy(synced = 1)) } }
    }

    /** 根据 bookId 获取笔记 */
    override suspend fun getNotesByBookId(bookId: String): List<NoteEntity> {
        return getNoteDao()?.getNotesByBookId(bookId) ?: listOf()
    }

    /** 按 bookId 分组一次性拉取所有笔记 */
    override suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>> {
        return getNoteDao()?.getNotesGroupedByBookId() ?: mapOf()
    }

    /** 插入单条笔记 */
    override suspend fun insertNote(note: NoteEntity) {
        getNoteDao()?.insert(note)
    }

    /** 更新笔记 */
    override suspend fun updateNote(note: NoteEntity) {
        getNoteDao()?.update(note)
    }

    /** 根据 id 获取笔记 */
    override suspend fun getNoteById(id: String): NoteEntity? {
        // Null here means either that there is no database or that no note has this id.
        return getNoteDao()?.getById(id)
    }

    /** 替换 bookId */
    override suspend fun replaceBookIds(oldBookId: String, newBookId: String) {
        getNoteDao()?.replaceBookIds(oldBookId, newBookId)
    }
}
