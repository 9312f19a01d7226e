/*
 * Shows a book's notes in a dialog, grouped under chapter header rows. `newInstance` stores the
 * book id in the arguments, and `initData` reads it and collects the repository's note flow while
 * the view is resumed. For each emitted list it keeps NORMAL notes, fills in missing chapter
 * titles from the book's publication, builds rows with `buildUiItems` and hands them to
 * `showNotes`. The publication is opened at most once per load cycle and closed in `onDestroy`.
 * The row callbacks read the listener fields at click time, so listeners set after the rows are
 * built still receive clicks.
 */
package com.solviria.app.page.note

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.di.AppContainer
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.reader.Reader
import com.solviria.app.reader.utils.extensions.chapterTitle
import com.solviria.app.reader.widget.note.BaseNoteListDialog
import kotlinx.coroutines.a1_2
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.p
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import noteitem.ChapterItem
import noteitem.NoteItem
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil

class OutNoteListDialog : BaseNoteListDialog() {

    /**
     * Separates "not tried yet" from "tried and got null", so a missing book or failed open is not
     * retried on every emission.
     */
    private var publicationLoaded = false

    private var publication: Publication? = null

    /**
     * Read only when a row's delete action fires, not when rows are built; null means the click
     * does nothing.
     */
    private var deleteListener: ((Note) -> Unit)? = null

    private var itemClickListener: ((Note) -> Unit)? = null

    companion object {
        /**
         * The "book_id" key must match the one `initData` reads, or the dialog loads nothing.
         */
        fun newInstance(bookId: String): OutNoteListDialog {
            val dialog = OutNoteListDialog()
            val args = Bundle().apply {
                putString("book_id", bookId)
            }
            dialog.arguments = args
            return dialog
        }
    }

    fun getDeleteListener(): ((Note) -> Unit)? = deleteListener

    fun getItemClickListener(): ((Note) -> Unit)? = itemClickListener

    fun setDeleteListener(listener: ((Note) -> Unit)?) {
        deleteListener = listener
    }

    fun setItemClickListener(listener: ((Note) -> Unit)?) {
        itemClickListener = listener
    }

    /**
     * Clearing the flag together with the cached publication means a later load would open the
     * publication again instead of returning a closed one.
     */
    override fun onDestroy() {
        publication?.close()
        publication = null
        publicationLoaded = false
        super.onDestroy()
    }

    // Opens the book's publication once and caches the result
    private suspend fun getPublicationByBookId(
        bookRepository: IBookRepository,
        bookId: String,
    ): Publication? {
        val cachedPublication = publication
        // A cached null is returned as well, because the flag is set even when nothing was opened.
        if (publicationLoaded) {
            return cachedPublication
        }
        // If no book is found, publication stays null but the flag is still set below.
        val book = bookRepository.getBookById(bookId)
        val publication = book?.let {
            ReaderModuleAccessor.openPublication(it.localFilePath).also { publication ->
                this.publication = publication
            }
        }
        publicationLoaded = true
        return publication
    }

    private fun buildUiItems(
        notes: List<Pair<Note, CFIUtil.ParsedCfi?>>,
        context: Context,
        onClickDeleteAction: (Note) -> Unit,
        onClickItemAction: (Note) -> Unit,
    ): List<NoteItem> {
        // `groupBy` keeps keys in order of first appearance, so for sorted [A(ch1), B(ch2),
        // C(ch1)] the rows are ch1, A, C, ch2, B; notes without a chapter share the "" group.
        return (notes.sortHighlights() as List<Pair<Note, CFIUtil.ParsedCfi?>>)
            .groupBy { (note, _) ->
                note.chapter.orEmpty()
            }
            .flatMap { (chapter, items) ->
                listOf(ChapterItem(chapter)) + items.map { (note, _) ->
                    when (note.type) {
                        NoteType.NOTE -> NoteItemFactory.createNoteItem(
                            note = note,
                            context = context,
                            onDelete = { onClickDeleteAction(note) },
                            onItemClick = { onClickItemAction(note) },
                        )

                        NoteType.UNDERLINE -> NoteItemFactory.createUnderlineItem(
                            note = note,
                            context = context,
                            onDelete = { onClickDeleteAction(note) },
                            onItemClick = { onClickItemAction(note) },
                        )

                        // Unknown notes are dropped by `filterNotNull`, but their chapter header
                        // is still emitted even if every note in it is unknown.
                        NoteType.UNKNOWN -> null
                    }
                }.filterNotNull()
            }
    }

    override fun initData() {
        val bookId = arguments?.getString("book_id")
        // Returning here skips both the collection and the load/sync calls below.
        if (bookId.isNullOrEmpty()) return
        val appContainer = BaseApp.instance.container as? AppContainer ?: return
        val noteRepository = appContainer.noteRepository
        val bookRepository = appContainer.bookRepository
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view leaves RESUMED and restarted on each resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // `collectLatest` cancels building for an older list when a newer one arrives.
                noteRepository.getNoteListFlow(bookId).p().collectLatest { noteList ->
                    val uiItemList = withContext(a1_2.a()) {
                        noteList
                            .filter { note ->
                                note.status == NoteStatus.NORMAL
                            }
                            .map { note ->
                                // Notes without a chapter get it resolved from the publication
                                note.takeUnless { it.chapter.isNullOrEmpty() } ?: run {
                                    // The publication is opened only when at least one note lacks
                                    // a chapter.
                                    val publication = getPublicationByBookId(
                                        bookRepository = bookRepository,
                                        bookId = bookId,
                                    )
                                    // Null if the publication or any lookup step yields null; such
                                    // a note keeps a null chapter and is grouped under "".
                                    val currentChapter =
                                        publication?.let { publication ->
                                            CFIUtil.l(note.completeCfi)
                                                ?.let { cfi ->
                                                    CFIUtil.g(publication, cfi)
                                                }
                                                ?.chapterTitle(publication)
                                        }
                                    ReaderLogger.debug(dialogTag, "fill chapter=$currentChapter")
                                    note.copy(chapter = currentChapter)
                                }
                            }
                            .map { note ->
                                note to Reader.parseCfi(note.completeCfi)
                            }
                            .let { notes ->
                                buildUiItems(
                                    notes = notes,
                                    context = requireContext(),
                                    onClickDeleteAction = { note ->
                                        deleteListener?.invoke(note)
                                    },
                                    onClickItemAction = { note ->
                                        ReaderLogger.debug(tag, "onClickItemAction")
                                        itemClickListener?.invoke(note)
                                    },
                                )
                            }
                    }
                    // Runs after `withContext` returns, outside the block passed to it.
                    showNotes(uiItemList)
                }
            }
        }
        // Called right after launching the collection, without waiting for it to start.
        noteRepository.loadLocalNoteList(bookId)
        noteRepository.syncNotesByBookId(bookId)
    }
}
