/*
 * Implements the note remote data source by turning domain Note objects into request DTOs and
 * sending them through a NoteService that is built lazily from the injected LoggingApiClient. Each
 * public method builds its request, then hands a suspending service call to one of two private
 * wrappers, which switch to the IO dispatcher and fold the response into a Result. Calls that
 * return a body go through executeRequest, while edit and delete go through executeUnitRequest. A
 * response code of 0 counts as success, any other code becomes Result.Failed with the server's
 * code and message, and a thrown exception becomes Result.Error.
 */
package com.solviria.app.data.datasource.remote.note

import app.remote.NoteService
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.request.note.AddNoteRequest
import com.solviria.app.data.model.dto.request.note.BatchAddNoteRequest
import com.solviria.app.data.model.dto.request.note.CombineNoteRequest
import com.solviria.app.data.model.dto.request.note.EditNoteRequest
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteProfileDTO
import com.solviria.app.data.model.dto.response.note.NotesDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.upload2.ResponseParser

class NoteApiDataSource(private val retrofitClient: LoggingApiClient) : NoteRemoteDataSource {

    /**
     * Created on first access rather than at construction, and the same instance is reused by
     * every later call.
     */
    private val service: NoteService by lazy {
        retrofitClient.createService(NoteService::class.java)
    }


    override suspend fun getNotes(
        bookId: String,
        startTime: Long?,
        startId: String?
    ): Result<NotesDTO> {
        return executeRequest {
            // Each page asks for a fixed PAGE_SIZE of 200, while startTime and startId are
            // forwarded unchanged, nulls included.
            service.getNotesPage(bookId, startTime, startId, PAGE_SIZE)
        }
    }

    override suspend fun updateNote(note: Note): Result<Any> {
        // Edits are addressed by the server-assigned id, not the local id that addNote and
        // addNotes send as bookNoteId.
        val noteIdFromServer = note.noteIdFromServer
        val editNoteRequest = EditNoteRequest(
            position = note.completeCfi,
            originalText = note.originalText,
            note = note.note
        )
        return executeUnitRequest {
            service.editNote(noteIdFromServer, editNoteRequest)
        }
    }

    override suspend fun deleteNote(noteId: String): Result<Any> {
        return executeUnitRequest {
            service.deleteNote(noteId)
        }
    }

    override suspend fun addNotes(notes: List<Note>): Result<List<AddNoteDTO>> {
        // Builds one request per note and sends them all in a single call; an empty input list
        // still makes the call, with an empty list.
        val requests = notes.map {
            // A null chapter is sent as an empty string, the same mapping addNote and combineNotes
            // use.
            BatchAddNoteRequest(
                bookNoteId = it.id,
                bookId = it.bookId,
                position = it.completeCfi,
                originalText = it.originalText,
                chapter = it.chapter ?: "",
                note = it.note,
                type = it.type.value
            )
        }
        return executeRequest {
            service.addNotesBatch(requests)
        }
    }

    override suspend fun combineNotes(
        note: Note,
        deletedNoteIdFromServerList: List<String>
    ): Result<CombineNoteDTO> {
        // The merged note is sent together with the server ids of the notes it replaces, passed as
        // oldNotes.
        val combineNoteRequest = CombineNoteRequest(
            bookId = note.bookId,
            position = note.completeCfi,
            originalText = note.originalText,
            chapter = note.chapter ?: "",
            note = note.note,
            type = note.type.value,
            oldNotes = deletedNoteIdFromServerList
        )
        return executeRequest {
            service.combineNotes(combineNoteRequest)
        }
    }

    override suspend fun addNote(note: Note): Result<AddNoteDTO> {
        val addNoteRequest = AddNoteRequest(
            bookNoteId = note.id,
            bookId = note.bookId,
            position = note.completeCfi,
            originalText = note.originalText,
            chapter = note.chapter ?: "",
            note = note.note,
            type = note.type.value
        )
        return executeRequest {
            service.addNote(addNoteRequest)
        }
    }

    override suspend fun getNoteProfile(): Result<NoteProfileDTO> {
        return executeRequest {
            service.getNoteProfile()
        }
    }

    override suspend fun getBooksWithNotes(): Result<List<BookWithNoteDTO>> {
        return executeRequest {
            service.getNotebooks()
        }
    }

    // Runs the call on the IO dispatcher and maps the response to a Result;
    // a missing payload becomes an empty list for collection types.
    private suspend inline fun <reified T> executeRequest(
        crossinline call: suspend () -> ApiResponse<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val response = call()
            if (response.code == 0) {
                val data = ResponseParser.parseData(response)
                if (data == null) {
                    // Chooses by the reified type: getBooksWithNotes, whose T is a List, gets
                    // Success holding an empty list when the payload is null, while getNoteProfile
                    // in the same case gets EmptyData.
                    if (Collection::class.java.isAssignableFrom(T::class.java)) {
                        Result.Success(emptyList<Any>() as T)
                    } else {
                        Result.EmptyData()
                    }
                } else {
                    Result.Success(data)
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            // Logs before mapping, so the exception is recorded even though callers only receive
            // it wrapped in Result.Error.
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    // Variant for calls without a payload: success always carries Unit.
    private suspend inline fun executeUnitRequest(
        crossinline call: suspend () -> ApiResponse<*>
    ): Result<Any> = withContext(Dispatchers.IO) {
        try {
            val response = call()
            if (response.code == 0) {
                // The parsed value is discarded; if parsing throws, the catch below returns
                // Result.Error instead of Success.
                ResponseParser.parseData(response)
                Result.Success(Unit)
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    companion object {
        /**
         * Number of notes requested for each getNotes page.
         */
        private const val PAGE_SIZE = 200
    }
}
