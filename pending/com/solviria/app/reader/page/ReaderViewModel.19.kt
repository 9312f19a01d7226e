package com.solviria.app.reader.page

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import app.livedata.Event
import app.log.ReaderLogger
import app.model.ReaderTheme
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.preference.ReaderPreference
import app.share.ui.ShowSensitiveCheckDialogUiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Locator

@HiltViewModel
class ReaderViewModel @Inject constructor(
    application: Application,
    private val bookRepository: BookRepository,
    private val noteRepository: NoteRepository,
    private val bookmarkRepository: BookmarkRepository,

    private val bookConfig: BookConfig,
    savedStateHandle: SavedStateHandle,
    private val sensitiveSettingsDataStore: SensitiveSettingsDataStore
) : BaseViewModel(application),
    EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.Listener,
    SearchContentSubViewModel.SearchContentCallback {

    companion object {
        private const val TAG = "ReaderViewModel"
        /**
         * Time the menu stays expanded before delayCollapseMenu collapses it, in milliseconds (5
         * seconds).
         */
        private const val AUTO_COLLAPSE_DELAY_MILLIS = 5_000L
    }

    private val _addBookmarkEnabled = MutableLiveData<Event<Boolean>>()
    val addBookmarkEnabled: LiveData<Event<Boolean>> = _addBookmarkEnabled
    private var lastLocator: Locator? = null
    private val locatorFlow = MutableStateFlow(Locator.a())
    private val progressState = MutableStateFlow(ReaderProgressState())
    private val errorBarUiState = MutableStateFlow(ErrorBarUiState())
    val showSingleNoteDialog: LiveData<Event<ShowSingleNoteDialogUiState>> = MutableLiveData()
    val showJumpLocatorDialog: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()
    val showRemindDialog = MutableLiveData<Event<RemindDialogUiState>>()

    // auto collapse
    private var autoHideJob: Job? = null
    /**
     * While a search is pending, delayCollapseMenu only cancels any scheduled collapse and never
     * schedules a new one, so the menu stays open.
     */
    private var hasPendingSearch = false
    private var readerInitDataLoaded = false
    fun delayCollapseMenu() {
        if (hasPendingSearch) {
            autoHideJob?.cancel()
            return
        }
        // Before the reader's initial data has loaded, the call logs a warning and returns without
        // cancelling an earlier collapse job.
        if (!readerInitDataLoaded) {
            ReaderLogger.warn(TAG, "delayCollapseMenu: readerInitData not loaded")
            return
        }
        // A running collapse job is cancelled first so repeated calls restart the 5-second
        // countdown rather than stacking several collapses.
        autoHideJob?.cancel()
        // Auto-collapse is scheduled only when the TTS view model exists and reports playback
        // paused; a null ttsViewModel counts as not paused, leaving the menu expanded.
        val isPlaybackPaused = ttsViewModel?.isPlaybackPaused() == true
        if (isPlaybackPaused) {
            // The job runs in viewModelScope, so it is cancelled with the view model and never
            // collapses a menu after it is cleared.
            autoHideJob = viewModelScope.launch {
                delay(AUTO_COLLAPSE_DELAY_MILLIS)
                setMenuExpand(false)
            }
        }
    }

    data class ReloadReaderEvent(
        val uri: Uri,
        val openConfig: OpenConfig,
    )

    val searchQuery: StateFlow<String> = MutableStateFlow("")

    val showSensitiveCheckDialog: LiveData<Event<ShowSensitiveCheckDialogUiState>> = MutableLiveData()

    private val _showTtsWarningDialog = MutableLiveData<Event<Boolean>>()
    val showTtsWarningDialog: LiveData<Event<Boolean>> = _showTtsWarningDialog

    suspend fun savePdfColorMode(colorMode: ReaderTheme) {
        ReaderLogger.debug(TAG, "savePdfColorModel: colorMode=$colorMode")
        ReaderPreference.saveColorMode(colorMode)
    }

    enum class BookmarkActionResult {
        ADDED,
        DELETED,
        ADD_UNAVAILABLE,
        NONE,
    }

    /**
     * Reasons an add-bookmark attempt cannot build a bookmark, one per missing prerequisite such
     * as the EPUB CFI, PDF page or TXT locator.
     */
    private enum class BookmarkAddFailureReason {
        BOOKMARK_COMMUNICATOR_UNAVAILABLE,
        BOOK_ID_EMPTY,
        BOOK_TYPE_UNAVAILABLE,
        EPUB_CFI_UNAVAILABLE,
        PDF_PAGE_UNAVAILABLE,
        TXT_LOCATOR_UNAVAILABLE,
        TXT_CHAR_END_UNAVAILABLE,
        BOOKMARK_DRAFT_UNAVAILABLE,
    }

    private data class BookmarkTextContext(
        val content: String?,
        val contentBefore: String?,
        val contentAfter: String?,
    )

    private data class ProgressDisplayScope(
        val currentPage: Int?,
        val totalPages: Int,
        val progression: Double?,
    )

    /**
     * Defaults describe an unknown position: no current page, zero total pages, and page metrics
     * not taken from the provider.
     */
    private data class ReaderProgressState(
        val currentPage: Int? = null,
        val totalPages: Int = 0,
        val locator: Locator = Locator.a(),
        val chapterCurrentPage: Int? = null,
        val chapterTotalPages: Int? = null,
        val useProvidedPageMetrics: Boolean = false,
    )

    /**
     * A selection is pinned by paragraph index, offset and hash at both ends, so it can be located
     * again in the given language.
     */
    private data class TranslationSelectionRangeMetadata(
        val language: String,
        val startParagraph: Int,
        val startOffset: Int,
        val startHash: String,
        val endParagraph: Int,
        val endOffset: Int,
        val endHash: String
    )

    sealed class Message2 {
        /**
         * @param text          display text
         */
        class Text(
            val text: CharSequence,
        ) : Message2()
    }
}
