/*
 * Retrofit endpoints for reading notes: add one or a batch, edit, delete, combine, page through a
 * book's notes, and read notebooks and a note profile. Edit and delete address a single note by
 * its id in the path. Adding uses POST on the collection path or on its batch sub-path.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.note.AddNoteRequest
import com.solviria.app.data.model.dto.request.note.BatchAddNoteRequest
import com.solviria.app.data.model.dto.request.note.CombineNoteRequest
import com.solviria.app.data.model.dto.request.note.EditNoteRequest
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.BookWithNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteProfileDTO
import com.solviria.app.data.model.dto.response.note.NotesDTO
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NoteService {

    @PUT("/api/reading/notes/{noteId}")
    suspend fun editNote(@Path("noteId") noteId: String, @Body request: EditNoteRequest): ApiResponse<Any>

    @DELETE("/api/reading/notes/{noteId}")
    suspend fun deleteNote(@Path("noteId") noteId: String): ApiResponse<Any>

    @GET("/api/reading/notebooks")
    suspend fun getNotebooks(): ApiResponse<List<BookWithNoteDTO>>

    @GET("/api/reading/notes/page")
    suspend fun getNotesPage(
        @Query("bookId") bookId: String,
        @Query("startTime") startTime: Long?,
        @Query("startId") startId: String?,
        @Query("pageSize") pageSize: Int
    ): ApiResponse<NotesDTO>

    /**
     * The batch add returns a list of AddNoteDTO. The single add at the end returns one
     * AddNoteDTO.
     */
    @POST("/api/reading/notes/batch")
    suspend fun addNotesBatch(@Body request: List<BatchAddNoteRequest>): ApiResponse<List<AddNoteDTO>>

    @POST("/api/reading/notes/combine")
    suspend fun combineNotes(@Body request: CombineNoteRequest): ApiResponse<CombineNoteDTO>

    @GET("/api/reading/notes/profile")
    suspend fun getNoteProfile(): ApiResponse<NoteProfileDTO>

    @POST("/api/reading/notes")
    suspend fun addNote(@Body request: AddNoteRequest): ApiResponse<AddNoteDTO>
}
