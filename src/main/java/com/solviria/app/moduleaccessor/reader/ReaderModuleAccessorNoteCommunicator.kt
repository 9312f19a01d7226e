/*
 * Maps the reader's highlight operations onto the accessor's note repository. Each single
 * highlight becomes a note, passes through withAdjustedBookId, and goes to the matching repository
 * call; the call is dropped when that returns null. Book-wide operations instead read the book ID
 * from the book communicator, and log and return early when it is null or empty. Highlighting
 * follows login state, and guestLogin falls back to the login screen with the follow-up action
 * parked on the accessor.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import app.reader.highlight.Highlight
import app.reader.service.HighlightRepository
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.repository.note.NoteConstants
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.enums.HighlightStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.mapping.toNoteType
import app.mapping.toNote

/**
 * Note communicator for [ReaderModuleAccessor] - handles reader note communication functionality
 * Implements [HighlightRepository] interface
 */
class ReaderModuleAccessorNoteCommunicator(
    private val accessor: ReaderModuleAccessor,
    private val bookCommunicator: BookCommunicator
) : HighlightRepository {
    /**
     * Stores the provider on the accessor, which registers it as the note provider.
     */
    override fun setLocatorProvider(provider: HighlightRepository.LocatorProvider) {
        ReaderLogger.debug(TAG, "setNoteProvider: provider=$provider")
        accessor.setNoteProvider(provider)
    }

    /**
     * Exposes the accessor's flow directly; nothing is mapped here.
     */
    override fun getHighlightsFlow(): Flow<List<Highlight>> = accessor.highlightListFlow

    /**
     * With no book ID this returns an empty list; otherwise it loads the book's stored notes and
     * converts them through the accessor.
     */
    override suspend fun syncGetLocalHighlightList(): List<Highlight> {
        val bookId = bookCommunicator.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "syncGetLocalHighlightList: bookId is null or empty")
            return emptyList()
        }
        return accessor.noteRepository.syncGetLocalNoteList(bookId)
            .let { noteList -> accessor.convertNotesToHighlights(noteList) }
    }

    override fun addHighlight(highlight: Highlight) {
        // A null from withAdjustedBookId ends the call, so nothing is stored or recorded.
        val note = accessor.withAdjustedBookId("addHighlight", highlight.toNote())
            ?: return
        accessor.noteRepository.addNote(note)
        // Analytics are recorded only after the note is handed to the repository.
        Reader.analytics.recordNoteAdded(note.bookId, note.id)
    }

    override fun clearHighlights() {
        val bookId = bookCommunicator.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "syncHighlightList: bookId is null or empty")
            return
        }
        // Hands the book ID to the repository's per-book sync; no notes are removed in this method
        // itself.
        accessor.noteRepository.syncNotesByBookId(bookId)
    }

    /**
     * The highlight is mapped with DELETED status, but only the resulting note ID reaches the
     * repository.
     */
    override fun deleteHighlight(highlight: Highlight) {
        val note = accessor.withAdjustedBookId(
            "deleteHighlight", highlight.toNote(NoteStatus.DELETED)
        ) ?: return
        accessor.noteRepository.deleteNote(note.id)
    }

    override fun updateHighlight(highlight: Highlight) {
        val note = accessor.withAdjustedBookId("updateHighlight", highlight.toNote())
            ?: return
        accessor.noteRepository.updateNote(note)
    }

    /**
     * The added highlight becomes a full note with the adjusted book ID, while deleted highlights
     * contribute only their note IDs, without adjustment; if the added note is rejected, nothing
     * is deleted either.
     */
    override fun replaceHighlights(
        addHighlight: Highlight, deletedHighlightList: List<Highlight>,
    ) {
        val note = accessor.withAdjustedBookId("mergeHighlight", addHighlight.toNote())
            ?: return
        accessor.noteRepository.mergeNotes(
            addNote = note,
            deletedNativeNoteIdList = deletedHighlightList.map { highlight -> highlight.toNote().id }
        )
    }

    override fun refreshHighlights() {
        val bookId = bookCommunicator.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "loadLocalHighlightList: bookId is null or empty")
            return
        }
        // Asks the repository to reload the book's stored notes; nothing is returned to the
        // caller.
        accessor.noteRepository.loadLocalNoteList(bookId)
    }

    override fun isHighlightEnabled(): Boolean {
        // Highlighting is enabled exactly when the user is logged in.
        val isLoggedIn = accessor.userRepository.loginInfo.isLoggedIn
        ReaderLogger.debug(TAG, "isLoggedIn: isLoggedIn=$isLoggedIn")
        return isLoggedIn
    }

    override fun guestLogin(context: Context, actionAfterLoggedIn: () -> Unit) {
        // Runs in the application scope on the IO dispatcher, so the login is not bound to the
        // caller's lifecycle.
        accessor.applicationScope.launch {
            withContext(Dispatchers.IO) {
                val guestLoginResult = accessor.userRepository.guestLogin(
                    guestUuid = accessor.appConfigRepository.getOrGenerateUUID()
                )
                // On success the follow-up runs at once, still on the IO dispatcher; any other
                // result opens the login screen.
                if (guestLoginResult is Result.Success) actionAfterLoggedIn.invoke()
                else navigateToLogin(context, actionAfterLoggedIn)
            }
        }
    }

    /**
     * Derives the ID from the style's note type, so highlight IDs follow the note ID scheme.
     */
    override fun generateId(style: HighlightStyle): String =
        NoteConstants.generateNoteId(style.toNoteType())

    fun navigateToLogin(context: Context, actionAfterLoggedIn: () -> Unit) {
        ReaderLogger.debug(TAG, "navigateToLogin")
        // The action is stored before the login screen starts.
        accessor.setPendingLoginAction(actionAfterLoggedIn)
        NavigationLauncher.startActivity(LoginActivity.getLaunchConfig(), context)
    }

    companion object {
        private const val TAG: String = "ReaderModuleAccessor"
    }
}
