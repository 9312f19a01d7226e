package com.solviria.app.data.repository.readingstat

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.mapper.toNote
import com.solviria.data.db.entity.NoteEntity
import dao.NoteDao
import app.log.ReaderLogger

private suspend fun ReadingStatRepository.uploadGuestNoteBatch(
    batch: List<NoteEntity>,
    noteDao: NoteDao,
    unSyncedNotes: List<NoteEntity>,
    serverNoteMap: MutableMap<String, String>,
): Result<List<AddNoteDTO>> {
    // Responses are matched to requests by position, so the batch order must be kept.
    val requestNotes = batch.map { entity -> entity.toNote() }
    val result = noteApiDataSource.addNotes(requestNotes)
    if (result !is Result.Success) {
        return mapWithoutSuccess(result)
    }

    val responses = result.data
    // A size mismatch makes the positional zip unreliable, so nothing is written.
    if (responses.size != batch.size) {
        return Result.Failed(
            -1,
            "batch note response size mismatch: request=${batch.size}, response=${responses.size}",
        )
    }
    // Reject the whole batch before writing if any server id is blank.
    if (responses.any { it.noteId.isBlank() }) {
        return Result.Failed(-1, "batch note response noteId is blank")
    }

    val now = System.currentTimeMillis()
    val syncedEntities = batch.zip(responses) { entity, response ->
        entity.copy(
            noteId = response.noteId,
            syncStatus = 1,
            updatedAt = now,
        )
    }
    // Saved with syncStatus 1 and the server noteId.
    noteDao.insertAll(syncedEntities)

    // Maps local id to server noteId for later lookups.
    syncedEntities.forEach { entity ->
        serverNoteMap[entity.id] = entity.noteId
    }

    ReaderLogger.debug(
        tag = "ReadingStatRepository",
        msg = "syncGuestNotes: uploaded batch=${batch.size}, total=${unSyncedNotes.size}",
    )
    return Result.Success(responses)
}
