package com.solviria.app.data.repository.readingstat

import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.NoteEntity

private suspend fun loadNoteEntitiesByIds(
    database: ReadinDatabase,
    ids: List<String>,
): List<NoteEntity> {
    // Fetches notes by id in one DAO call.
    return database.noteDao().getByIds(ids)
}
