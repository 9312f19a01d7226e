/*
 * Builds the home screen's read-aloud control bar by combining the TTS stopped and play-when-ready
 * flows with the book the reader currently has open. The combined state is exposed as a StateFlow
 * and, once initObserver is called, mirrored into uiState. The bar's callbacks forward play/pause
 * and stop to the TTS repository, and a tap reopens the reader in forced-TTS mode. A second
 * observer patches the bar title when the open book is updated. Remaining playback time is
 * published separately as a LiveData taken from the media service's progress.
 */
package com.solviria.app.page.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import app.image.source.ImageResource
import app.log.ReaderLogger
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.reader.ProgressType
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.utils.defaultCoverFor
import app.ui.binding.ImageResData
import app.ui.state.HomeTtsControlUiState
import app.ui.state.HomeTtsDurationUiState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Runs its coroutines in the host's viewModelScope, so they end when the host is cleared. Opening
 * the reader requires the host to be a BaseViewModel.
 */
class TtsControlBarViewModel(
    private val appContext: Context,
    private val viewModel: ViewModel,
    private val bookRepository: IBookRepository,
    private val ttsRepository: ITtsRepository,
    private val readerModuleAccessor: ReaderLauncher,
) {
    /**
     * Written only through updateTtsControlUiState. It has no value until initObserver is running.
     */
    private val uiStateLiveData = MutableLiveData<HomeTtsControlUiState>()
    val uiState: LiveData<HomeTtsControlUiState> = uiStateLiveData

    /**
     * A negative remainingMillis maps to the default duration state. distinctUntilChanged drops
     * repeated values, and asLiveData collects only while observed.
     */
    val progressLiveData = ttsRepository
        .ttsPlaybackProgressDataFlow
        .map { data ->
            if (data.remainingMillis >= 0) {
                HomeTtsDurationUiState(
                    show = true,
                    remainingMillis = data.remainingMillis,
                )
            } else {
                HomeTtsDurationUiState()
            }
        }
        .distinctUntilChanged()
        .asLiveData()

    /**
     * Read once at construction. If it is null, the reader flow is flowOf(null), so every built
     * state is null and the bar keeps the default state.
     */
    private val dependencies = Reader.analytics.getDependencies()

    private val readerBookInfoFlow = dependencies
        ?.bookRepository
        ?.observeReaderState()
        ?: flowOf(null)

    /**
     * combine emits only after all three sources have emitted once. Eagerly starts collection
     * immediately, with the default state as the initial value. The element type is nullable
     * because buildUiState can return null.
     */
    val uiStateFlow = combine(
        ttsRepository.isStopped(),
        ttsRepository.playWhenReady,
        readerBookInfoFlow,
    ) { isStopped, playWhenReady, readerBookInfo ->
        buildUiState(isStopped, playWhenReady, readerBookInfo)
    }
        .distinctUntilChanged()
        .stateIn(
            viewModel.viewModelScope,
            SharingStarted.Eagerly,
            HomeTtsControlUiState()
        )

    /**
     * Returns null when no book is open or its id is blank. The collector in initObserver replaces
     * null with the default state. The bar is visible whenever playback is not stopped.
     */
    private fun buildUiState(
        isStopped: Boolean,
        playWhenReady: Boolean,
        readerBookInfo: ReadingBookInfo?,
    ): HomeTtsControlUiState? {
        // Computed before the null check so the log line still records an empty id when no book is
        // open.
        val bookId = readerBookInfo?.bookId ?: ""
        ReaderLogger.debug(TAG, "ttsControlUiState: isStopped=$isStopped, bookId=$bookId, playWhenReady=$playWhenReady")
        readerBookInfo ?: return null
        if (bookId.isBlank()) return null

        val bookCover = getBookCover(readerBookInfo)
        val bookName = readerBookInfo.title ?: ""

        return HomeTtsControlUiState(
            isVisible = !isStopped,
            isPlaying = playWhenReady,
            cover = bookCover,
            title = bookName,
            playPauseAction = ::togglePlayPauseAction,
            stopAction = ::stopPlaybackAction,
            onClick = {
                bookClickAction(bookId)
            },
        )
    }

    /**
     * The placeholder and error colour both derive from the title, so equal titles get equal
     * colours and a null title is treated as empty.
     */
    private fun getBookCover(bookDetail: ReadingBookInfo): ImageResData {
        val coverColor = (bookDetail.title.orEmpty()).defaultCoverFor()
        return ImageResData(
            imageRes = ImageResource.DrawablePath(bookDetail.bookCover),
            placeholder = ImageResource.ColorSource(coverColor),
            error = ImageResource.ColorSource(coverColor),
        )
    }

    private fun togglePlayPauseAction() {
        ReaderLogger.debug(TAG, "playPauseAction")
        ttsRepository.togglePlayPause()
    }

    private fun stopPlaybackAction() {
        ReaderLogger.debug(TAG, "playPauseAction")
        ttsRepository.stop()
    }

    private fun bookClickAction(bookId: String) {
        ReaderLogger.debug(TAG, "ttsControlUiState click: bookId=$bookId")
        handleClickTtsControlBar(bookId)
    }

    private fun handleClickTtsControlBar(bookId: String) {
        ReaderLogger.debug(TAG, "handleClickTtsControlBar: bookId=$bookId")
        // The launch parameters force TTS progress, so the reader opens at the spoken position.
        readerModuleAccessor.launchFromViewModel(
            viewModel as BaseViewModel,
            ReaderLauncher.ReaderLaunchParam(
                bookId = bookId,
                useProgressType = ProgressType.FORCE_TTS,
            )
        )
    }

    private fun updateTtsControlUiState(uiState: HomeTtsControlUiState) {
        ReaderLogger.debug(TAG, "updateTtsControlUiState: uiState=$uiState")
        uiStateLiveData.postOrSetValue(uiState)
    }

    /**
     * Call once: each call launches another pair of collectors, and both pairs would post the same
     * updates.
     */
    fun initObserver() {
        viewModel.viewModelScope.launch {
            uiStateFlow.collect { uiState ->
                updateTtsControlUiState(uiState ?: HomeTtsControlUiState())
            }
        }
        viewModel.viewModelScope.launch {
            bookRepository.getUpdateBookFlow().collect { book ->
                val currentBookId = Reader.analytics.getDependencies()?.bookRepository?.getBookId() ?: ""
                if (book.bookId == currentBookId) {
                    val current = uiStateLiveData.value
                    // Patches the title only when a state already exists and the title really
                    // changed. A later emission from uiStateFlow replaces it with the title from
                    // the reader's book info.
                    if (current != null && current.title != book.title) {
                        updateTtsControlUiState(current.copy(title = book.title))
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "TtsControlBarViewModel"
    }
}

/**
 * Progress of the open read-aloud session (remainingMillis < 0 when there is no duration).
 * ITtsRepository has no member for it, so it is read from the reader's media service, the same
 * source TtsRepository wraps.
 */
private val ITtsRepository.ttsPlaybackProgressDataFlow
    get() = Reader.getMediaServiceFacade().progress
