package com.solviria.app.data.repository.note

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.data.model.domain.note.Note
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Notes and highlights of the user's books: local notes with their server sync, per-book note flows, the books that have notes and the note profile.
 */
interface INoteRepository {
    /** What the note repository asks the app about a book before syncing its notes. */
    interface ICommunicator {
        /** True once the server knows the book's metadata. */
        fun canSyncBookBusinessData(bookId: String): Boolean

        fun isExampleBook(bookId: String): Boolean
    }

    fun addNote(note: Note)
    fun checkAndSyncAllUnSyncedNotes()
    fun deleteNote(id: String)
    suspend fun getBookWithNotes(fetchLocal: Boolean, fetchRemote: Boolean): Flow<Result<List<BookWithNote>>>
    suspend fun getLocalNoteById(id: String): Note?
    fun getNoteListFlow(bookId: String): SharedFlow<List<Note>>
    suspend fun getNotesGroupedByBookId(): Map<String, List<Note>>
    fun getTotalNoteCountFlow(): StateFlow<Int>
    fun loadLocalNoteList(bookId: String)
    fun mergeNotes(addNote: Note, deletedNativeNoteIdList: List<String>)
    fun refreshTotalNoteCountFromLocal(needAccMapByIdsBlock: suspend (bookIds: List<String>) -> Map<String, Boolean>)
    fun refreshTotalNoteCountFromRemote()
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)
    suspend fun syncGetLocalNoteList(bookId: String): List<Note>
    fun syncNotesByBookId(bookId: String)
    fun updateNote(note: Note)
}

