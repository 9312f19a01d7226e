/*
 * Holds the table-of-contents screen state: it resolves a raw URL, loads the chapter list through
 * the task coordinator, and turns a tapped chapter into a reader launch or a message. Lasting
 * state goes to uiState and one-shot results go to events. openToc must succeed first, because it
 * sets the tocUrl and bookId that reloadToc, openChapter and loadToc read. Every coordinator task
 * is tagged with this instance's session id, so onCleared can cancel them all together.
 */
package com.solviria.app.page.raldevan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanToc
import com.solviria.app.raldevan.storage.RaldeVanUrlRules
import com.solviria.app.raldevan.engine.RaldeVanTaskCoordinator
import com.solviria.app.raldevan.storage.RaldeVanChapterCache
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class RaldeVanTocViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A fresh random id for each ViewModel instance, shared by every task it starts.
     */
    private val sessionId = "raldevan-session-${UUID.randomUUID()}"
    private val mutableUiState = MutableStateFlow(RaldeVanTocUiState())

    val uiState: StateFlow<RaldeVanTocUiState> = mutableUiState.asStateFlow()

    /**
     * The one extra buffer slot lets tryEmit hand an event to a slow collector without suspending.
     * With no replay, events emitted while nothing is collecting are not kept.
     */
    private val mutableEvents = MutableSharedFlow<RaldeVanTocEvent>(extraBufferCapacity = 1)

    val events: SharedFlow<RaldeVanTocEvent> = mutableEvents.asSharedFlow()

    private var tocUrl: String? = null
    private var bookId: String? = null

    fun openToc(rawTocUrl: String?) {
        // Only the first successful call takes effect; later calls are ignored once a URL is set
        // or a load is running.
        if (tocUrl != null || mutableUiState.value.isLoadingToc) {
            return
        }

        // A null raw URL becomes an empty string. Any exception from resolving replaces the whole
        // state with INVALID_URL and leaves tocUrl null, so a later openToc may try again.
        val normalizedTocUrl = runCatching { RaldeVanUrlRules.resolveTocUrl(rawTocUrl.orEmpty()) }
            .getOrElse {
                mutableUiState.value = RaldeVanTocUiState(
                    pageMessage = RaldeVanPageMessage.INVALID_URL,
                )
                return
            }

        tocUrl = normalizedTocUrl
        bookId = RaldeVanUrlRules.bookIdFromTocUrl(normalizedTocUrl)
        loadToc()
    }

    fun reloadToc() {
        // Reached only when openToc never succeeded.
        if (tocUrl == null || bookId == null) {
            mutableUiState.value = RaldeVanTocUiState(
                pageMessage = RaldeVanPageMessage.INVALID_URL,
            )
            return
        }

        loadToc()
    }

    fun openChapter(chapter: RaldeVanChapter) {
        val currentBookId = bookId ?: return
        // Only one chapter opens at a time. Taps are dropped while openingChapterUrl is set, which
        // lasts until the load finishes or fails.
        if (mutableUiState.value.openingChapterUrl != null) {
            return
        }

        mutableUiState.value = mutableUiState.value.copy(openingChapterUrl = chapter.url)
        // The listener uses the book id captured at tap time rather than reading the field when
        // the result arrives.
        RaldeVanTaskCoordinator.openChapter(
            context = getApplication(),
            sessionId = sessionId,
            bookSourceId = currentBookId,
            chapterUrl = chapter.url,
            listener = { result ->
                onChapterLoaded(currentBookId, result)
            },
        )
    }

    override fun onCleared() {
        // Cancels every task started under this session before the ViewModel goes away.
        RaldeVanTaskCoordinator.cancelSession(sessionId)
        super.onCleared()
    }

    private fun loadToc() {
        val currentTocUrl = tocUrl ?: return
        val currentBookId = bookId ?: return
        // Replaces the whole state, so earlier chapters and any message are cleared while the list
        // loads.
        mutableUiState.value = RaldeVanTocUiState(isLoadingToc = true)
        RaldeVanTaskCoordinator.loadToc(
            context = getApplication(),
            sessionId = sessionId,
            bookSourceId = currentBookId,
            tocUrl = currentTocUrl,
        ) { result ->
            onTocLoaded(result)
        }
    }

    private fun onTocLoaded(result: Result<RaldeVanToc>) {
        result.onSuccess { toc ->
            mutableUiState.value = if (toc.chapters.isEmpty()) {
                RaldeVanTocUiState(pageMessage = RaldeVanPageMessage.EMPTY_TOC)
            } else {
                RaldeVanTocUiState(chapters = toc.chapters)
            }
        }.onFailure {
            mutableUiState.value = RaldeVanTocUiState(
                pageMessage = RaldeVanPageMessage.LOAD_TOC_FAILED,
            )
        }
    }

    private fun onChapterLoaded(bookId: String, result: Result<RaldeVanChapterContent>) {
        result.onSuccess { content ->
            prepareNativeReader(bookId, content)
        }.onFailure {
            mutableUiState.value = mutableUiState.value.copy(openingChapterUrl = null)
            // tryEmit does not suspend, so it can run inside the coordinator's listener without a
            // coroutine.
            mutableEvents.tryEmit(
                RaldeVanTocEvent.ShowMessage(RaldeVanTransientMessage.LOAD_CHAPTER_FAILED),
            )
        }
    }

    private fun prepareNativeReader(bookId: String, content: RaldeVanChapterContent) {
        viewModelScope.launch {
            // These chapters are read once and the same list goes to the reader, so
            // initialChapterIndex indexes into it. For example, if content.currentUrl matches the
            // third chapter, index is 2.
            val currentChapters = mutableUiState.value.chapters
            // The initial index is the chapter's position in the loaded list. If the returned URL
            // is not in the list, openingChapterUrl is cleared and a message is shown.
            val index = currentChapters.indexOfFirst { chapter -> chapter.url == content.currentUrl }
            if (index < 0) {
                mutableUiState.value = mutableUiState.value.copy(openingChapterUrl = null)
                mutableEvents.emit(
                    RaldeVanTocEvent.ShowMessage(RaldeVanTransientMessage.PREPARE_READER_FAILED),
                )
                return@launch
            }

            val result = runCatching {
                // The file write runs on the IO dispatcher, and runCatching turns any exception it
                // throws into a failure result.
                withContext(Dispatchers.IO) {
                    RaldeVanChapterCache.writeChapterFile(
                        context = getApplication(),
                        bookId = bookId,
                        content = content,
                    )
                }
            }
            // openingChapterUrl is cleared on every outcome, so the next tap is accepted.
            result.onSuccess { file ->
                mutableUiState.value = mutableUiState.value.copy(openingChapterUrl = null)
                mutableEvents.emit(
                    RaldeVanTocEvent.OpenNativeReader(
                        bookId = bookId,
                        chapterFile = file,
                        chapters = currentChapters,
                        initialChapterIndex = index,
                        initialContent = content,
                    ),
                )
            }.onFailure {
                mutableUiState.value = mutableUiState.value.copy(openingChapterUrl = null)
                mutableEvents.emit(
                    RaldeVanTocEvent.ShowMessage(RaldeVanTransientMessage.PREPARE_READER_FAILED),
                )
            }
        }
    }
}
