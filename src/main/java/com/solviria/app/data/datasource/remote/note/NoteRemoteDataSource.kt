/*
 * Declares suspending remote operations on notes. They take domain Note objects and return
 * response DTOs wrapped in Result, except delete and update, which return Result<Any>.
 */
package com.solviria.app.data.datasource.remote.note

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteProfileDTO
import com.solviria.app.data.model.dto.response.note.NotesDTO

interface NoteRemoteDataSource {
    suspend fun getNoteProfile(): Result<NoteProfileDTO>

    suspend fun addNote(note: Note): Result<AddNoteDTO>

    suspend fun addNotes(notes: List<Note>): Result<List<AddNoteDTO>>

    /**
     * Both startTime and startId are nullable, so a caller may leave out either one.
     */
    suspend fun getNotes(
        bookId: String,
        startTime: Long?,
        startId: String?
    ): Result<NotesDTO>

    /**
     * Takes one note to add together with a list of server note ids to delete, and returns a
     * single combined DTO from that one call.
     */
    suspend fun combineNotes(
        addNote: Note,
        deletedNoteIdFromServerList: List<String>
    ): Result<CombineNoteDTO>

    suspend fun deleteNote(noteId: String): Result<Any>

    suspend fun updateNote(note: Note): Result<Any>

    suspend fun getBooksWithNotes(): Result<List<BookWithNoteDTO>>
}
