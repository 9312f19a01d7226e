/*
 * Pushes local note changes (add, delete, merge and update) to the server through
 * NoteRemoteDataSource, and pulls a book's full note list page by page. Every method except delete
 * first asks shouldSync, which consults the communicator; when it refuses, the method returns
 * Result.Failed(-1, ...) without contacting the server. Delete has only a server note ID, so it
 * goes straight to the data source. Non-success results are logged and handed back to the caller,
 * and no state is kept between calls.
 */
package com.solviria.app.data.repository.note.handler.sync

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.note.NoteRemoteDataSource
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.dto.response.note.CombineNoteDTO
import com.solviria.app.data.model.dto.response.note.NoteDTO
import com.solviria.app.data.repository.note.INoteRepository

/**
 * 笔记同步处理器
 * 
 * 处理将本地数据同步到服务器的操作。
 * 
 */
class NoteSyncHandler(
    private val noteApiDataSource: NoteRemoteDataSource,
    private val communicator: INoteRepository.ICommunicator
) : INoteSyncHandler {

    companion object {
        private const val TAG = "NoteSyncHandler"
    }

    /**
     * Returns null when the book may sync, otherwise a Failed with code -1. Unlike shouldSync, it
     * checks only the metadata condition, not the example-book case, and logs nothing.
     */
    private fun shouldSyncWithResultFailed(bookId: String): Result.Failed? {
        if (!communicator.canSyncBookBusinessData(bookId)) {
            return Result.Failed(-1, "shouldSync: shouldn't sync before book metadata synced, current bookId=$bookId")
        }
        return null
    }


    /**
     * 从服务器获取指定书籍的笔记列表
     */
    override suspend fun getNotesByBookId(bookId: String): Result<List<NoteDTO>> {
        if (!shouldSync(bookId)) {
            return Result.Failed(-1, "no need to getNotesByBookId")
        }
        // Paging cursor: both values are null for the first request, then take the last note of
        // each page.
        val allNotes = mutableListOf<NoteDTO>()
        var startTime: Long? = null
        var startId: String? = null

        while (true) {
            when (val result = noteApiDataSource.getNotes(bookId, startTime, startId)) {
                is Result.Success -> {
                    // A page whose notes list is null counts as empty.
                    val pageNotes = result.data.notes.orEmpty()
                    allNotes.addAll(pageNotes)

                    // 仅当服务端明确返回没有更多数据时停止分页
                    if (result.data.hasMore == false) {
                        return Result.Success(allNotes)
                    }

                    // For example, a page ending with a note whose updatedAt is 500 and noteId is
                    // "n7" makes the next request start from (500, "n7").
                    val nextStartTime = pageNotes.lastOrNull()?.updatedAt
                    val nextStartId = pageNotes.lastOrNull()?.noteId
                    // If hasMore is true or null but the page is empty, or its last note lacks a
                    // time or ID, paging stops and the notes gathered so far are returned. Without
                    // this stop, the loop would request the same cursor forever.
                    if (nextStartTime == null || nextStartId == null) {
                        ReaderLogger.error(
                            TAG,
                            "getNotesByBookId stop paging: bookId=$bookId, startTime=$startTime, " +
                                    "nextStartTime=$nextStartTime, startId=$startId, nextStartId=$nextStartId, pageSize=${pageNotes.size}"
                        )
                        return Result.Success(allNotes)
                    }

                    startTime = nextStartTime
                    startId = nextStartId
                }

                is Result.EmptyData -> return Result.Success(allNotes)

                is Result.Failed -> {
                    // A failure on any page returns only the error, so notes from earlier pages
                    // are dropped.
                    ReaderLogger.error(
                        TAG,
                        "getNotesByBookId failed: bookId=$bookId, startTime=$startTime, error=$result"
                    )
                    return Result.Failed(result.errorCode, result.errorMsg)
                }

                is Result.Error -> {
                    ReaderLogger.error(
                        TAG,
                        "getNotesByBookId failed: bookId=$bookId, startTime=$startTime, error=$result"
                    )
                    return Result.Error(result.exception)
                }

                Result.Idle -> {
                    ReaderLogger.error(
                        TAG,
                        "getNotesByBookId failed: bookId=$bookId, startTime=$startTime, error=$result"
                    )
                    // Idle from the data source is passed through as Idle, not turned into a
                    // failure.
                    return Result.Idle
                }
            }
        }
    }
    
    
    /**
     * The metadata check runs before the example-book check, and each refusal logs its own
     * warning. Returns true only when both checks pass.
     */
    override fun shouldSync(bookId: String): Boolean {
        if (!communicator.canSyncBookBusinessData(bookId)) {
            ReaderLogger.warn(TAG, "shouldSync: shouldn't sync before book metadata synced, current bookId=$bookId")
            return false
        }

        if (communicator.isExampleBook(bookId)) {
            ReaderLogger.warn(TAG, "shouldSync: shouldn't sync by example book, current bookId=$bookId")
            return false
        }

        return true
    }
    
    /**
     * Success and failure both return the data source result unchanged. The branch only adds a log
     * line on failure.
     */
    override suspend fun syncAddNoteToServer(note: Note): Result<AddNoteDTO> {
        if (!shouldSync(note.bookId)) {
            return Result.Failed(-1, "no need to syncAddNoteToServer")
        }

        val result = noteApiDataSource.addNote(note)
        if (result !is Result.Success) {
            ReaderLogger.error(TAG, "syncAddNoteToServer failed: nativeNoteId=${note.id}")
            return result
        }
        return result
    }

    /**
     * No shouldSync gate here, since only the server note ID is known and there is no bookId to
     * check.
     */
    override suspend fun syncDeleteNoteToServer(noteIdFromServer: String): Result<Any> {
        val result = noteApiDataSource.deleteNote(noteIdFromServer)
        if (result !is Result.Success) {
            ReaderLogger.error(TAG, "syncDeleteNoteToServer failed: noteId=$noteIdFromServer, error=$result")
            return result
        }
        return result
    }

    /**
     * Sends the new note and all server IDs to delete in a single combineNotes request, so the
     * gate uses the added note's bookId.
     */
    override suspend fun syncMergeNotesToServer(addNote: Note, deletedNoteIdFromServerList: List<String>): Result<CombineNoteDTO> {
        if (!shouldSync(addNote.bookId)) {
            return Result.Failed(-1, "no need to syncMergeNotesToServer")
        }
        
        val result = noteApiDataSource.combineNotes(addNote, deletedNoteIdFromServerList)
        if (result !is Result.Success) {
            ReaderLogger.error(TAG, "syncMergeNotesToServer failed: addNoteId=${addNote.id}, deletedNoteIds=$deletedNoteIdFromServerList, error=$result")
            return result
        }
        return result
    }

    /**
     * Gated by the note's own bookId, and the data source result is returned as is.
     */
    override suspend fun syncUpdateNoteToServer(note: Note): Result<Any> {
        if (!shouldSync(note.bookId)) {
            return Result.Failed(-1, "no need to syncUpdateNoteToServer")
        }
        
        val result = noteApiDataSource.updateNote(note)
        if (result !is Result.Success) {
            ReaderLogger.error(TAG, "syncUpdateNoteToServer failed: noteId=${note.id}, error=$result")
            return result
        }
        return result
    }
}
