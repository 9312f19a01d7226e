package com.solviria.app.reader.page

import app.event.ClickEvent
import app.event.ShowEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.translation.toTranslationLanguageCode
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.reader.utils.extensions.bookPreferenceKey
import com.solviria.app.reader.utils.extensions.fixLocatorTotalProgression
import com.solviria.app.reader.utils.extensions.toLanguageCode
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.reader.widget.ReaderGuideState
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import readerstate.JumpModeData
import settings.ReaderSettings
import kotlin.Lazy

class ReaderViewModel(
) : BaseViewModel(), EpubNavigatorFragment.Listener, PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.Listener, SearchContentSubViewModel.SearchContentCallback {

    companion object

    private var ttsPlaybackPreparationPending = false

    private var openConfig: OpenConfig? = null

    private var searchModeLocator: Locator? = null

    private val currentLocatorState: MutableStateFlow<Locator?>

    val linkState: StateFlow<Link?>

    private val locatorHistory = mutableListOf<Locator>()

    val readerGuideState: ReaderGuideState

    private val isMenuVisibleFlow = MutableStateFlow(false)

    val isMenuVisible: StateFlow<Boolean>

    val ttsDisplaySettingsFlow: StateFlow<TtsDisplaySettingsUiState>

    private val bookmarksFlow: MutableStateFlow<List<ReaderBookmark>>

    private val uiState = MutableStateFlow(ReaderTopMenuUiState())

    val uploadBarState: LiveData<ReaderBookUploadBar.UploadState>

    val readerSettingsFlow: StateFlow<ReaderSettings>

    val readingModeFlow: StateFlow<ReadingMode>

    val ttsPreparingFlow: Flow<Boolean>

    /**
     * 语音播放进度管理
     */
    val ttsProgressState: StateFlow<TtsPlaybackProgressManager.Progress>

    val pageSnapshotData: SharedFlow<PageSnapshot>

    private val uiEventChannel: EventChannel<UiEvent>

    private val ttsViewModelState = MutableStateFlow<TtsViewModel?>(null)

    val ttsViewModelFlow: StateFlow<TtsViewModel?> = ttsViewModelState

    private val decorationsLazy: Lazy<Flow<List<Decoration>>>

    val showSingleNoteDialogEvent: LiveData<Event<ShowSingleNoteDialogUiState>>

    private val jumpBackState: MutableLiveData<JumpModeData>

    private val jumpBackPromptUiState: LiveData<JumpBackPromptUiState>

    private val jumpLocatorState: MutableStateFlow<Locator>

    val jumpLocatorFlow: StateFlow<Locator>

    private val currentPageInfoState = MutableStateFlow(PageProgressState())

    /**
     * Built on first use and requires the delegate's upload service; if either is null at that
     * point, the non-null assertion throws.
     */
    private val uploadPreparationUseCase by lazy {
        UploadPreparationUseCase(Reader.delegate?.uploadService!!)
    }

    private val willJumpBackState: MutableStateFlow<Boolean>

    /**
     * Falls back to a point built from the current jump locator, with both numbers zero, when no
     * jump mode data has been posted yet.
     */
    private fun currentJumpPoint(): JumpModeData.JumpPoint =
        jumpBackState.value?.jumpPoint ?: JumpModeData.JumpPoint(0, 0, jumpLocatorState.value)

    // Sample status 3 marks a finished OCR sample.
    private fun PdfOcrDocumentEntity?.isOcrNotFinished(): Boolean = !(this != null && sampleStatus == 3)

    /**
     * Single deletes go through the list path so both share one service call; nothing happens when
     * no bookmark service is present.
     */
    fun deleteBookmark(bookmark: ReaderBookmark) = deleteBookmarks(listOf(bookmark))

    fun deleteBookmarks(bookmarks: List<ReaderBookmark>) {
        Reader.delegate?.bookmarkService?.deleteBookmarks(bookmarks)
    }

    /**
     * Any queued top-menu action, whatever its kind, counts as pending.
     */
    fun hasPendingUiAction() = uiState.value.pendingActionState.pendingAction != null

    /**
     * In search mode the locator is parked in searchModeLocator and nothing is persisted, so
     * jumping between search hits never overwrites the saved reading position.
     */
    suspend fun saveProgression(locator: Locator) {
        // Progress is not saved in search mode; only the locator is kept.
        if (searchSubViewModel.isSearchMode()) {
            ReaderLogger.warn("ReaderViewModel", "saveProgression: not save progress in search mode!")
            searchModeLocator = locator
            return
        }
        searchSubViewModel.updateLocator(locator)

        // Offline books get their total progression recomputed from the publication before saving;
        // an online session's locator is saved unchanged, since the publication held here may not
        // reflect the whole online book.
        val fixedLocator = if (Reader.getOnlineSession(openConfig?.onlineBookSessionId) == null) repositoryInfo.publication.fixLocatorTotalProgression(locator) else locator
        ReaderLogger.error(logTag, "Saving reader Progress:$fixedLocator")
        Reader.saveLocator(fixedLocator)
    }

    /**
     * 当前语音实例
     */
    val ttsViewModel: TtsViewModel?
        get() = ttsViewModelState.value

    /**
     * 是否正在执行朗读准备
     */
    fun isTtsPlaybackPreparationPending() = ttsPlaybackPreparationPending.also {
        ReaderLogger.debug("ReaderViewModel", "isTtsPlaybackPreparationPending: $it")
    }

    /**
     * The font is saved only when a per-book preference key can be built for the current user;
     * otherwise the choice is silently dropped.
     */
    fun saveReaderFontPreference(font: ReaderFont) {
        viewModelScope.launch {
            val key = repositoryInfo.publication.bookPreferenceKey(ReaderRepository.getUserId())
            if (key != null) {
                ReaderPreference.saveFontFamily(key, font.fontFamily)
            }
        }
    }

    fun dismissJumpBackPrompt() {
        ReaderLogger.debug("ReaderViewModel", "dismissJumpBackPrompt")
        leaveJumpLocatorMode()
    }

    /**
     * 当前是否正在播放或暂停语音
     */
    fun isTtsActive() = ttsViewModel?.let { it.isPlaying() || it.isPaused() } ?: false

    fun searchContent(query: String) {
        searchSubViewModel.search(repositoryInfo, query)
    }

    /**
     * Only jump mode entered from the progress control is dismissed here; jumps started from other
     * sources stay active.
     */
    fun dismissProgressJumpModeIfNeeded() {
        val currentJumpModeData = jumpBackState.value
        if (currentJumpModeData?.triggerSource == JumpTriggerSource.PROGRESS) {
            ReaderLogger.debug("ReaderViewModel", "dismissProgressJumpModeIfNeeded")
            leaveJumpLocatorMode()
        }
    }

    suspend fun getTranslationConfig() = ReaderPreference.getTranslationConfig(currentBookId, getBookLanguageCode())

    /**
     * Keeps the rest of the jump data and clears only the locate-mode fields, resetting the
     * trigger to OTHER; the prompt UI is reset even when no jump data exists.
     */
    fun leaveJumpLocatorMode() {
        ReaderLogger.debug("ReaderViewModel", "leaveJumpLocatorMode")
        jumpBackState.value?.let {
            postOrSetValue(
                jumpBackState,
                it.copy(
                    isInLocateMode = false,
                    jumpTargetLocator = null,
                    jumpEntryLocator = null,
                    triggerSource = JumpTriggerSource.OTHER
                )
            )
        }
        updateUiState(JumpBackPromptUiState())
    }

    /**
     * A native navigator's own table of contents wins only when it is non-empty; otherwise the
     * publication's table of contents is used.
     */
    fun getTableOfContents(visualNavigator: VisualNavigator): List<Link> {
        if (visualNavigator is NativeNavigatorFragment) {
            val nativeTableOfContents = visualNavigator.nativeTableOfContents
            if (nativeTableOfContents.isNotEmpty()) {
                return nativeTableOfContents
            }
        }
        return repositoryInfo.publication.tableOfContents
    }

    /**
     * Returns null when either the preferences snapshot or its language code cannot be resolved,
     * so callers must handle a missing language.
     */
    fun getBookLanguageCode(): String? {
        val language = buildPreferencesSnapshot() ?: return null
        val code = language.toLanguageCode() ?: return null
        return toTranslationLanguageCode(code)
    }

    /**
     * Tracks only voices that are a BaseVoiceItem. play_status reflects the state at the moment of
     * the click, before any toggle takes effect.
     */
    fun trackPlayButtonClick() {
        val voice = ttsViewModel?.currentVoiceFlow?.value
        if (voice is VoiceItem.BaseVoiceItem) {
            val voiceType = when (voice) {
                is VoiceItem.LocalVoiceItem -> "builtin"
                is VoiceItem.RemoteVoiceItem -> "ai_model"
                is VoiceItem.CloneVoiceItem -> "private"
                else -> "unknown"
            }
            val params = mapOf(
                "play_status" to if (ttsViewModel?.isPlaying() == true) "play" else "pause",
                "voice_type" to voiceType,
                "voice_name" to voice.voiceName,
                "language" to voice.locale.language
            )
            Reader.trackEvent(ClickEvent("Reader_Click_Play", params))
        }
    }

    /**
     * Any editor that is not an EPUB editor, or a missing one, reports slide mode. The format is
     * always reported as epub.
     */
    fun trackShowPage() {
        val editor = userPreferencesViewModel?.editor?.value as? EpubPreferencesEditor
        val isScroll = editor?.scroll?.value == true
        val params = mapOf("page_mode" to if (isScroll) "scroll" else "slide", "format" to "epub")
        Reader.trackEvent(ShowEvent("Reader_Show_Page", params))
    }

    /**
     * The decorations flow is created only on the first access, not when the view model is built.
     */
    val decorations: Flow<List<Decoration>>
        get() = decorationsLazy.value
}
