/*
 * Backs the note list of a single book. It exposes the repository's shared flow of notes for that
 * book and asks the repository to load or sync them. It deletes notes and confirms with a toast.
 * It opens the reader at a clicked note, unless the caller marks the book as deleted. Publication
 * lookup goes from book id to the book's local file path.
 */
package com.solviria.app.page.note

import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import kotlinx.coroutines.flow.SharedFlow
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Publication

/**
 * 笔记列表对外层ViewModel
 */
class NoteListViewModel(
    private val noteRepository: INoteRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderLauncher
) : BaseViewModel() {
    private val TAG: String get() = tag


    /**
     * Returns the repository flow directly, with no mapping or caching here.
     */
    fun observeNoteList(bookId: String): SharedFlow<List<Note>> {
        return noteRepository.getNoteListFlow(bookId = bookId)
    }

    /**
     * Yields null when no book exists for the id; otherwise it resolves the publication from the
     * book's local file path.
     */
    suspend fun getBookPublication(bookId: String): Publication?{
        val book = bookRepository.getBookById(bookId)
        return if (book == null) {
            null
        } else {
            ReaderModuleAccessor.getPublication(book.localFilePath)
        }
    }

    fun loadLocalNotes(bookId: String) {
        noteRepository.loadLocalNoteList(bookId = bookId)
    }
    /**
     * 点击删除笔记
     */
    fun deleteNote(note: Note) {
        ReaderLogger.debug(TAG, "onClickDeleteNote: id=${note.id}")
        // The delete call is not awaited, and the toast follows it unconditionally.
        noteRepository.deleteNote(note.id)
        ToastUtils.showShort(2131821796)

    }
    /**
     * 点击笔记项
     */
    fun openNoteItem(bookDeleted: Boolean, note: Note) {
        val bookId = note.bookId
        ReaderLogger.debug(
            TAG,
            "onClickNoteItem: bookId=$bookId, bookDeleted=$bookDeleted"
        )
        // When bookDeleted is true, only a toast appears. Otherwise the reader launches with both
        // the book id and the clicked note.
        if (bookDeleted) {
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_book_deleted)
        } else {
            readerModuleAccessor.launchFromViewModel(
                viewModel = this,
                param = ReaderLauncher.ReaderLaunchParam(
                    bookId = bookId,
                    clickNote = note
                )
            )
        }
    }

    fun syncNotes(bookId: String) {
        noteRepository.syncNotesByBookId(bookId = bookId)
    }
}
