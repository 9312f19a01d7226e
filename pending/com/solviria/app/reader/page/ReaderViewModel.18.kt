package com.solviria.app.reader.page

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.reader.usecase.ReadingModeUseCase
import holder.EpubPublicationHolder
import holder.FormatPublicationHolder
import holder.PdfPublicationHolder
import holder.TxtPublicationHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import app.livedata.Event
import log.Logger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.a
import org.readium.r2.shared.util.cfi.CFIUtil
import reading.ColorMode
import reading.FileType
import voice.VoiceCommand
import voice.VoiceEvent

class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {
    private var openConfig: OpenConfig? = null
    private val _lastLocator: MutableStateFlow<Locator>
    private val lastLocator: StateFlow<Locator>
    private val currentLink: StateFlow<Link>
    private val _toggleState: MutableStateFlow<Boolean>
    private val toggleState: StateFlow<Boolean>
    private val lazyDependency: Lazy<Any>
    private val bookmarks: StateFlow<List<ReaderBookmark>>
    private val uiState: StateFlow<ReaderUiState>
    private val readingModeUseCase: ReadingModeUseCase
    private val enabledFlow: Flow<Boolean>
    private val userPreferencesViewModelLazy: Lazy<UserPreferencesViewModel<*, *>>
    private val pageUiEvents: LiveData<Event<ShowEditNoteDialogUiState>>
    private val singleNoteEvents: LiveData<Event<ShowSingleNoteDialogUiState>>
    private val pageTurnEvents: LiveData<Event<Boolean>>
    private val translationEnabledEvents: LiveData<Event<Boolean>>
    private val remindDialogEvents: LiveData<Event<RemindDialogUiState>>
    private val topMenuUiState: LiveData<ReaderTopMenuUiState>
    private val _currentLocator: MutableStateFlow<Locator>
    private val currentLocator: StateFlow<Locator>
    private val pendingRequest: MutableStateFlow<PendingRequest>
    private val voiceCommands: MutableLiveData<Event<VoiceCommand>>
    private val voiceEvents: LiveData<Event<VoiceEvent>>


    suspend fun saveColorMode(colorMode: ColorMode, targetNightMode: Boolean) {
        Logger.d(TAG, "saveColorModel:colorMode=$colorMode targetNightMode=$targetNightMode")
        // Day and night color modes are stored separately, so switching one does not overwrite the
        // other.
        if (targetNightMode) {
            ReaderPreference.saveNightColorMode(colorMode)
        } else {
            ReaderPreference.saveDayColorMode(colorMode)
        }
    }


    fun getUserPreferencesViewModel(): UserPreferencesViewModel<*, *> {
        return userPreferencesViewModelLazy.value
    }

    fun getVoiceEvents(): LiveData<Event<VoiceEvent>> = voiceEvents

    fun getPageUiEvents() : LiveData<Event<ShowEditNoteDialogUiState>> {
        return pageUiEvents
    }

    fun getRemindDialogEvents(): LiveData<Event<RemindDialogUiState>> = remindDialogEvents

    fun getToggleState(): StateFlow<Boolean> = toggleState


    /**
     * 上传用户选择的语音
     * @param voiceItem 只有远程语音和克隆语音会上传
     */
    fun uploadSelectVoice(voiceItem: VoiceItem) {
        viewModelScope.launch {
            val bookId = currentOpenConfig()?.bookId
            // Voice choices are stored per book, so nothing is uploaded when no book id is known.
            if (bookId.isNullOrEmpty()) {
                Logger.d(TAG, "uploadSelectVoice: bookId is empty")
                return@launch
            }
            // Only remote and cloned voices have a server-side id worth recording; local voices
            // are skipped.
            if (voiceItem is VoiceItem.BaseVoiceItem &&
                (voiceItem.voiceItemType == VoiceItemType.REMOTE_VOICE_ITEM ||
                        voiceItem.voiceItemType == VoiceItemType.CLONE_VOICE_ITEM)
            ) {
                Reader.getHost()?.getBookHost()?.uploadSelectVoice(bookId, voiceItem.voiceId)
            } else {
                Logger.d(TAG, "uploadSelectVoice: no need to upload voice! voiceItem=$voiceItem")
            }
        }
    }

    fun getTranslationEnabledEvents(): LiveData<Event<Boolean>> = translationEnabledEvents

    fun getPageTurnEvents(): LiveData<Event<Boolean>> = pageTurnEvents


    fun hasCustomReaderStyle(): Boolean {
        val bookRecord = uiState.value.bookRecord
        val conversion = bookRecord.originalType
        val isCustom = conversion == FileType.Pdf
        val custom = bookRecord.isUseEpub
        // Custom styling is available for every non-PDF book, and for a PDF only when it is being
        // read through its EPUB form.
        return !isCustom || custom
    }

    /**
     * Check login status and execute action if logged in, otherwise show login.
     */
    fun runIfLoggedIn(context: Context, action: () -> Unit) {
        if (Reader.getHost()?.getAccountHost()?.isLoggedIn() == true) {
            action.invoke()
        } else {
            Logger.i(TAG, "runIfLoggedIn: not logged in")
            // 未登录时拉起登录
            Reader.getHost()?.getAccountHost()?.login(context) {
                // The pending action is handed over to run once login completes, rather than being
                // invoked here.
                executeAfterLogin(this)
            }
        }
    }


    /**
     * 设置语音的收藏状态
     */
    suspend fun setVoiceItemFavorite(
        voiceItem: VoiceItem.BaseVoiceItem,
        isFavorite: Boolean
    ): Result<Any> = ReaderRepository.setVoiceFavorite(voiceItem, isFavorite)

    fun getBookmarkType(): ReaderBookmarkType? = when (val repository = getRepositoryInfo()) {
        is EpubPublicationHolder -> ReaderBookmarkType.EPUB
        is TxtPublicationHolder -> ReaderBookmarkType.TXT
        is PdfPublicationHolder -> ReaderBookmarkType.PDF
        is FormatPublicationHolder -> when (repository.format) {
            BookFormat.EPUB -> ReaderBookmarkType.EPUB
            BookFormat.TXT -> ReaderBookmarkType.TXT
        }
        else -> null
    }

    fun filterBookmarksForCurrentBook(): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getBookmarkType()
        // A blank book id or an unrecognized publication type yields an empty list instead of
        // matching bookmarks that share an empty id.
        if (currentBookId.isBlank() || currentBookType == null) return emptyList()
        return bookmarks.value.filter { isBookmarkForCurrentBook(it, currentBookId, currentBookType) }
    }

    /**
     * 获取当前书籍 id，没有时返回 ""。
     */
    fun getCurrentBookId(): String {
        return Reader.getHost()?.getBookHost()?.getBookId().orEmpty()
    }

    suspend fun createEpubLocatorForBookmark(bookmark: ReaderBookmark): Locator? {
        // Non-EPUB bookmarks are rejected here so this function can be called directly without
        // going through createLocatorForBookmark.
        if (bookmark.getBookType() != ReaderBookmarkType.EPUB) return null

        // 如果有完整的 CFI，直接用它
        val resolvedByCfi = bookmark.getCfi()
            ?.takeIf { it.isNotBlank() }
            ?.let { cfi ->
                CFIUtil.f(getRepositoryInfo().publication, cfi)
            }

        // A CFI match gets the bookmark's own highlight and surrounding text attached, so the
        // navigator can show the saved excerpt even though the CFI alone only carries the
        // position.
        if (resolvedByCfi != null) {
            return resolvedByCfi.copy(
                text = Locator.Text(
                    highlight = bookmark.getContent(),
                    before = bookmark.getContentBefore(),
                    after = bookmark.getContentAfter()
                )
            )
        }

        // 降级方案：用 chapterCfiPath 和书签文本在当前发布物里定位
        val normalized = BookmarkLocationResolver.resolveByFallbackText(
            getRepositoryInfo().publication,
            bookmark.getChapterCfiPath(),
            bookmark.getContent()
        )

        if (normalized != null) {
            Logger.d(
                TAG,
                "createEpubLocatorForBookmark: resolved by fallback text, bookmarkId=${bookmark.getId()}"
            )
            return normalized
        }

        // 兜底
        return BookmarkLocationResolver.resolveByChapterPath(
            getRepositoryInfo().publication,
            bookmark.getChapterCfiPath()
        )
    }


    suspend fun createLocatorForBookmark(bookmark: ReaderBookmark): Locator? {
        return when (bookmark.getBookType()) {
            ReaderBookmarkType.EPUB -> createEpubLocatorForBookmark(bookmark)

            ReaderBookmarkType.PDF -> {
                val pageIndex = bookmark.getPage() ?: return null
                // A negative page would otherwise fall through to getOrNull and also return null;
                // the explicit check keeps the intent visible and skips building the positions
                // list.
                if (pageIndex < 0) return null

                val publication = getRepositoryInfo().publication

                // Bookmark page indexes are zero-based positions across the whole book: the
                // per-chapter position lists are flattened in reading order, so index 5 in a book
                // with chapters of 3 and 4 positions is the third position of the second chapter.
                // An index past the end yields null, not an exception.
                publication.positionsByReadingOrder().flatten().getOrNull(pageIndex)
            }

            ReaderBookmarkType.TXT -> {
                Logger.d(
                    TAG,
                    "createLocatorForBookmark[TXT]: start, " +
                            "bookId=${bookmark.getBookId()}, " +
                            "bookmarkId=${bookmark.getId()}, " +
                            "chapter=${bookmark.getChapter()}, " +
                            "charIndex=${bookmark.getCharIndex()}, " +
                            "chapterIndex=${bookmark.getChapterIndex()}, " +
                            "charOffsetInChapter=${bookmark.getCharOffsetInChapter()}, " +
                            "length=${bookmark.getLength()}, " +
                            "contentLength=${bookmark.getContent()?.length}"
                )

                val chapterIndex = bookmark.getChapterIndex()
                val charOffsetInChapter = bookmark.getCharOffsetInChapter()
                // TXT bookmarks are resolved only from chapter index plus offset within that
                // chapter; the absolute charIndex logged above is not used as a fallback, so a
                // bookmark missing either field cannot be opened.
                if (chapterIndex == null || charOffsetInChapter == null) {
                    Logger.w(
                        TAG,
                        "createLocatorForBookmark[TXT]: local txt position missing, bookmarkId=${bookmark.getId()}, " +
                                "chapterIndex=$chapterIndex, charOffsetInChapter=$charOffsetInChapter"
                    )
                    return null
                }

                val locator = TxtDocumentLocator(
                    chapterIndex,
                    charOffsetInChapter
                ).a(getRepositoryInfo().publication)

                Logger.d(
                    TAG,
                    "createLocatorForBookmark[TXT]: locator created, " +
                            "bookmarkId=${bookmark.getId()}, " +
                            "href=${locator?.href}, " +
                            "locations=${locator?.locations}"
                )

                locator
            }
        }
    }


    fun findBookmarksAt(locator: Locator?): List<ReaderBookmark> {
        // Without a book id no bookmark can belong to this book, so the lookup is skipped.
        if (getCurrentBookId().isBlank()) return emptyList()
        // A null locator means the current reading position.
        return findBookmarkForLocator(locator ?: _currentLocator.value)
    }

    fun currentChapterTitleFlow(): Flow<String> {
        val isOnlineBook = hasOpenBookSession()
        // Emits an empty title until the reader is ready. Online books prefer the locator title
        // because it follows the current position, while local books prefer the table-of-contents
        // link title; each falls back to the other, then to an empty string.
        return combine(currentLink, currentLocator, isReadyState()) { link, locator, isReady ->
            when {
                !isReady -> ""
                isOnlineBook -> locator.title ?: link.title.orEmpty()
                else -> link.title ?: locator.title.orEmpty()
            }
        }
    }


    fun hasOpenBookSession(): Boolean {
        // A session counts as open only if the host still holds one for the id from the open
        // config; a null config or id is passed through for the host to resolve.
        return Reader.getOnlineBookSession(openConfig?.onlineBookSessionId) != null
    }

    /**
     * 保存当前书的翻译配置，然后刷新翻译相关的界面状态。
     */
    suspend fun saveCurrentBookTranslationConfig(config: TranslationConfig) {
        // The config is saved before refreshing so the refreshed UI state reads the new values.
        // With no book id it is saved under an empty id.
        ReaderPreference.saveBookTranslationConfig(getCurrentBookId(), config)
        refreshTranslationUiState()
    }

    companion object {
        private const val TAG = "ReaderViewModel"
    }

    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()
    }


}
