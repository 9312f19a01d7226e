/*
 * Connects the app's data layer to the reader module and opens books in it. Construction builds
 * the reader's communicators and hands them to Reader. It mirrors repository flows (notes as
 * highlights, bookmarks, upload progress) into shared flows and collects the reader's manual, TTS
 * and playback flows back through collectors that receive this accessor. launch and
 * launchFromViewModel both go through openReader, which restores shelf web books from local state,
 * opens a valid local file directly, or routes through the book loading screen. Every path that
 * reaches Reader.openReader first calls resetReadingSession, so the book info, highlights and
 * session fields describe the new book.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import android.util.Log
import backgroundmusic.BackgroundSound
import app.reader.service.HighlightRepository
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.network.sse.SseClient
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.FlowUtils
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.mapper.toReaderBookFileType
import com.solviria.app.data.model.mapper.toReaderBookmark
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.bookmark.IBookmarkRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.conversion.IConversationRepository
import com.solviria.app.data.repository.entitlements.IEntitlementsRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.share.IShareRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.extensions.isValidPath
import com.solviria.app.raldevan.storage.RaldeVanLocalStore
import com.solviria.app.moduleaccessor.reader.communicator.AppConfigCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ConversationCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ReadingStatCommunicator
import com.solviria.app.moduleaccessor.reader.share.ShareCommunicator
import com.solviria.app.page.book.loading.BookLoadingActivity
import com.solviria.app.page.debug.TtsServerConfig
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderImportState
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.backgroundmusic.data.BackgroundSoundSource
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.tts.TtsEndpoint
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.UltraHdTtsEntitlement
import com.solviria.data.model.book.BookSource
import app.config2.BasePackageConfigProvider
import app.reader.highlight.Highlight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.mapping.toAnnotation
import app.image.source.NavigationLauncher
import app.image.source.NavigationUiState
import app.network2.LoggingApiClient
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import book.transfer.ReaderUploadProgressEvent
import java.io.File
import java.util.UUID
import android.app.Application
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.repository.book.handler.progress.prepareRaldeVanLocatorForToc
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanTaskParseRules
import com.solviria.app.raldevan.engine.RaldeVanOnlineBookSource
import com.solviria.app.raldevan.storage.RaldeVanChapterCache
import android.net.Uri
import com.solviria.app.raldevan.storage.RaldeVanUrlRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.TimeUnit

/**
 * The last two repositories are passed as factory lambdas rather than instances; when each is
 * invoked is left to Reader, which receives them in init().
 */
class ReaderModuleAccessor(private val appContext: Context, private val retrofitClient: LoggingApiClient, internal val applicationScope: CoroutineScope, internal val userRepository: IUserRepository, internal val bookRepository: IBookRepository, private val raldeVanLocalStore: RaldeVanLocalStore, internal val noteRepository: INoteRepository, internal val bookmarkRepository: IBookmarkRepository, internal val appConfigRepository: AppConfigRepository, private val serverConfigRepository: IServerConfigRepository, private val shareRepository: IShareRepository, private val readingStatRepository: IReadingStatRepository, internal val entitlementsRepository: IEntitlementsRepository, private val coreAppPreference: AppPreferences, conversationRepository: IConversationRepository, sseManager: SseClient, internal val currentTimeMillisProvider: () -> Long, private val multiRoleRepositoryProvider: () -> MultiRoleRepository, private val readerBookStateRepositoryProvider: () -> ReaderBookStateRepository) : ReaderLauncher {

    /**
     * Result of restoring a web book. chapterFile is the HTML file the reader opens for the
     * starting chapter, and onlineSessionId is the registered source id. initialContentReady is
     * true when chapter content was found or a source was already registered. initialProgressJson
     * is where reading starts.
     */
    private data class PreparedRaldeVan(val chapterFile: File, val onlineSessionId: String, val initialContentReady: Boolean, val initialProgressJson: String)

    /**
     * Adapts the server's background music list for the reader: each emission of the list is
     * converted element by element. It is handed to Reader.initialize.
     */
    private val backgroundSoundRepository = object : BackgroundSoundSource {
        override fun getSounds(): Flow<List<BackgroundSound>> {
            return serverConfigRepository.backgroundMusicListFlow.map { musicList -> musicList.map { it.toBackgroundSound() } }
        }
    }
    /**
     * Set by resetReadingSession to the opened file. For web books this is the chapter file
     * written for the session, not a book file; it stays empty until the first open.
     */
    internal var currentFilePath: String = ""
    /**
     * Holds null before any book opens, and briefly on every publish.
     */
    private val readingBookInfoFlow= MutableStateFlow<ReadingBookInfo?>(value = null)
    // The book being read, as the communicators see it (same flow).
    internal val readingBookInfoState: MutableStateFlow<ReadingBookInfo?> get() = readingBookInfoFlow
    // The reading session recorded by recordSessionFile, and the user it was opened for.
    internal var currentSessionId: String? = null
    internal var currentUserId: String? = null

    // 先置空再赋值，保证相同的书籍信息也会重新发射
    private fun publishBookInfo(book: Book) {
        // Builds the same info as updateReadingBookInfo but without its guard, so the new book
        // always replaces what is shown; resetReadingSession relies on that.
        publishReadingBookInfo(
            ReadingBookInfo(
                bookId = book.bookId,
                author = book.author,
                title = book.title,
                type = book.sourceFileType.toReaderBookFileType(),
                importState = toReaderImportState(book.importState),
                bookCover = book.cover,
                isBookIdNative = book.isLocalOnlyBook,
                localFilePath = book.localFilePath,
            )
        )
    }

    /**
     * Cleared by resetReadingSession and dispose. While it is null, updateReadingBookInfo accepts
     * any book, and withAdjustedBookId uses it only when the info flow holds no book.
     */
    internal var currentBookId: String? = null
    internal var currentProgressJson: String? = null
    internal var currentTtsProgressJson: String? = null
    internal var currentLocatorJson: String? = null
    /**
     * openReader clears it for non-web books before routing, so an action deferred earlier is
     * dropped once a local book is opened; the web-book path returns before that point.
     */
    internal var pendingOpenCallback: (() -> Unit)? = null

    /** Runs [action] once the user has logged in (the login state collector invokes it). */
    internal fun setPendingLoginAction(action: () -> Unit) {
        pendingOpenCallback = action
    }

    // 先置空再赋值，保证相同的书籍信息也会重新发射
    private fun publishReadingBookInfo(newReadingBookInfo: ReadingBookInfo) {
        // Setting null first forces a new emission even when the new value equals the current one,
        // since a StateFlow drops values equal to what it already holds. Collectors of this flow
        // therefore see null briefly and must tolerate it; a reader of its value that holds this lock does not.
        synchronized(readingBookInfoFlow) {
            readingBookInfoFlow.value = null
            readingBookInfoFlow.value = newReadingBookInfo
        }
    }

    internal fun updateReadingBookInfo(book: Book) {
        // An update is taken only when no book id is tracked or it concerns the book already
        // shown. For example, if book "a" is shown and currentBookId is set, an update for "b" is
        // ignored; with currentBookId null, "b" replaces "a".
        if (currentBookId == null || readingBookInfoFlow.value?.bookId == book.bookId) {
            publishReadingBookInfo(
                ReadingBookInfo(
                    bookId = book.bookId,
                    author = book.author,
                    title = book.title,
                    bookCover = book.cover,
                    importState = toReaderImportState(book.importState),
                    type = book.sourceFileType.toReaderBookFileType(),
                    isBookIdNative = book.isLocalOnlyBook,
                    localFilePath = book.localFilePath,
                )
            )
        }
    }


    /**
     * hasProgress and hasTtsProgress print the progress JSON strings themselves (or null), not
     * booleans.
     */
    private fun describeOpenRequest(param: ReaderLauncher.ReaderLaunchParam, localFilePath: String, progressJson: String?, ttsProgressJson: String?, openConfig: OpenConfig): String {
        return "bookId=${param.bookId}, hasLocalFile=${localFilePath.isValidPath()}, bookFilePath=${openConfig.bookFilePath}, autoStartTts=${openConfig.autoStartTts}, fadeInOut=${openConfig.fadeInOut}, hasProgress=$progressJson, hasTtsProgress=$ttsProgressJson, fromNote=${param.clickNote != null}"
    }

    private fun generateTraceId(bookId: String): String {
        // For example, bookId "42" gives "reader_42_" followed by the first 8 characters of a
        // random UUID. Every call makes a new id, so the loading-screen path logs its launch under
        // a different id than the openReader call that sent it there.
        return "reader_${bookId}_${(UUID.randomUUID().toString().take(8))}"
    }

    internal fun toReaderImportState(importState: ImportState): ReaderImportState {
        // The when is exhaustive over ImportState, so any new import state needs a branch here.
        // Failed keeps its message; GuestComplete maps to Imported and Waiting to Queued.
        return when (importState) {
            ImportState.Idle -> ReaderImportState.Idle
            ImportState.Importing -> ReaderImportState.Preparing
            ImportState.Complete -> ReaderImportState.Completed
            is ImportState.Failed -> ReaderImportState.Failed(importState.msg)
            ImportState.GuestComplete -> ReaderImportState.Imported
            ImportState.Waiting -> ReaderImportState.Queued
        }
    }

    /**
     * The callback runs with the loaded book. Its local path is used both as the file to open and
     * as bookFilePath, and fade-in/out is forced on.
     */
    private fun createBookLoadingLauncher(bookId: String, openConfig: OpenConfig): NavigationUiState {
        return BookLoadingActivity.createIntent(bookId) { book ->
            val localFilePath = book.localFilePath
            navigateToReaderPage(localFilePath, book, openConfig.copy(bookFilePath = localFilePath, fadeInOut = true), generateTraceId(book.bookId))
        }
    }

    /**
     * Stays null until setNoteProvider is called. Until then, toHighlight returns null for every
     * note, so the highlight list is empty.
     */
    private var cfiParser: HighlightRepository.LocatorProvider? = null // CFI解析器

    /** The reader hands over how to turn a note's CFI into a locator of the open book. */
    internal fun setNoteProvider(provider: HighlightRepository.LocatorProvider) {
        cfiParser = provider
    }
    // 高亮列表内部状态流: it keeps the last list, so a reader that subscribes after it was sent still gets it.
    internal val highlightListFlow = FlowUtils.createSharedFlow<List<Highlight>>(replay = 1)

    // A book's note flow keeps no value, so each subscription asks for the notes: the book info passes
    // through null on every update of the open book, and a list sent meanwhile would be lost.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val noteFlow: Flow<List<Note>> = readingBookInfoFlow.map { it?.bookId }.distinctUntilChanged().flatMapLatest { bookId ->
        noteRepository.getNoteListFlow(bookId.orEmpty()).onSubscription { bookId?.let(noteRepository::loadLocalNoteList) }
    }
    /**
     * Switches per book id like noteFlow and is shared eagerly in applicationScope with no replay,
     * so a subscriber only gets lists sent after it subscribes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val bookmarkListFlow: SharedFlow<List<ReaderBookmark>> = readingBookInfoFlow.map { it?.bookId }.distinctUntilChanged().flatMapLatest { bookmarkRepository.getBookmarkListFlow(it.orEmpty()) }
        .map { bookmarkList -> bookmarkList.map { it.toReaderBookmark() } }
        .shareIn(applicationScope, SharingStarted.Eagerly)
    /**
     * Import states are translated by toReaderImportState. Sharing is eager with no replay, so a
     * subscriber misses events sent before it subscribed.
     */
    internal val uploadProgressFlow: SharedFlow<ReaderUploadProgressEvent> = bookRepository.getUploadProgressEventFlow()
        .map { event -> ReaderUploadProgressEvent(event.localFilePath, toReaderImportState(event.importState), event.progress, event.uploadedBookId) }
        .shareIn(applicationScope, SharingStarted.Eagerly)

    /**
     * bookCommunicator is built first because the note and bookmark communicators take it.
     * Reader.setMediaController runs synchronously in the constructor, before the coroutine that
     * calls init() is launched. Each collector gets its own coroutine on applicationScope.
     */
    init {
        val bookCommunicator = BookCommunicator(this)

        applicationScope.launch {
            // If emit is still suspended when a newer note list arrives, collectLatest cancels it,
            // so only the newest list is converted and sent.
            noteFlow.collectLatest { noteList ->
                highlightListFlow.emit(convertNotesToHighlights(noteList))
            }
        }

        val conversationCommunicator = ConversationCommunicator(conversationRepository, sseManager)
        val shareCommunicator = ShareCommunicator(shareRepository, userRepository)
        val appConfigCommunicator = AppConfigCommunicator(appContext, applicationScope, appConfigRepository)
        val readingStatCommunicator = ReadingStatCommunicator(userRepository, readingStatRepository)
        val noteCommunicator = ReaderModuleAccessorNoteCommunicator(this, bookCommunicator)
        val bookmarkCommunicator = BookmarkCommunicator(this, bookCommunicator)

        val readerSetup = ReaderDependenciesImpl(this@ReaderModuleAccessor, bookCommunicator, noteCommunicator, bookmarkCommunicator, conversationCommunicator, shareCommunicator, appConfigCommunicator, readingStatCommunicator)
        // Reader receives every communicator through this single object.
        Reader.setMediaController(readerSetup)

        applicationScope.launch {
            // Manual reading position changes from the reader are passed to ReadProgressCollector,
            // which is given this accessor.
            Reader.manualLocatorFlowPublic
                .collect(ReadProgressCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            // Read-aloud position changes go to TtsProgressCollector.
            Reader.ttsLocatorFlowPublic
                .collect(TtsProgressCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            // Playback state changes go to ReaderProgressEventCollector.
            Reader.playbackStateFlowPublic.collect(ReaderProgressEventCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            // Reader.initialize runs inside init(), in this coroutine after construction, not
            // before the constructor returns.
            init()
        }

        applicationScope.launch {
            // Book updates from the repository go to BookChangeCollector.
            bookRepository.getUpdateBookFlow().collect(BookChangeCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            // The shelf's display list goes to BookListCollector.
            bookRepository.getAllDisplayBookListWrapperFlow().collect(BookListCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            // Changes in login type go to LoginStateCollector.
            userRepository.loginTypeFlow.collect(LoginStateCollector(this@ReaderModuleAccessor))
        }
    }

    /**
     * [note] carrying the id of the book being read (the reader may hold another id for it);
     * null, and logged under [action], while no book is open.
     */
    internal fun withAdjustedBookId(action: String, note: Note): Note? {
        // The info flow is read first; currentBookId is used only when the flow holds no book,
        // such as during the brief null of a republish. If both are missing, the note is not
        // forwarded.
        val bookId = readingBookInfoFlow.value?.bookId ?: currentBookId
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "$action: bookId is null or empty")
            return null
        }
        return note.copy(bookId = bookId)
    }

    internal fun convertNotesToHighlights(noteList: List<Note>): List<Highlight> {
        // Only NORMAL notes are kept. Notes whose CFI or locator cannot be resolved are dropped,
        // so the list can be shorter than the normal notes.
        return noteList.filter { it.status == NoteStatus.NORMAL }.mapNotNull { it.toHighlight() }
    }

    private fun adjustNoteBookId(invokeFunName: String, note: Note): Note? {
        // Unlike withAdjustedBookId, there is no fallback to currentBookId, so a call during the
        // brief null of a republish returns null.
        val bookId = readingBookInfoFlow.value?.bookId
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "getNoteWithAdjustBookId: bookId is null or empty, invokeFunName=$invokeFunName")
            return null
        }
        return note.copy(bookId = bookId)
    }

    /**
     * An unknown book id is logged and nothing opens. Web books from an online source go to the
     * restore path before pendingOpenCallback is cleared and without any local file check.
     */
    private fun openReader(param: ReaderLauncher.ReaderLaunchParam, onNavigateToBookLoadingActivity: (String, OpenConfig) -> Unit) {
        val bookId = param.bookId
        val traceId = generateTraceId(bookId)
        val book = bookRepository.getBookById(bookId)
        if (book == null) {
            ReaderLogger.info(TAG, "openReader start: traceId=$traceId, bookId=$bookId, foundBook=false")
            return
        }
        if (book.bookSource is BookSource.OnlineSource) {
            openPersistedRaldeVan(book, param, traceId)
            return
        }
        val localFilePath = book.localFilePath
        val progress = book.progress
        val ttsProgress = book.ttsProgress
        pendingOpenCallback = null
        val openConfig = param.toOpenConfig(progress, localFilePath, ttsProgress)
        ReaderLogger.info(TAG, "openReader start: traceId=$traceId, ${describeOpenRequest(param, localFilePath, progress, ttsProgress, openConfig)}")
        // A valid local path opens directly. Otherwise the loading screen prepares the book and
        // reopens it through createBookLoadingLauncher's callback.
        if (localFilePath.isValidPath()) {
            ReaderLogger.info(TAG, "openReader route: traceId=$traceId, bookId=$bookId, route=reader")
            navigateToReaderPage(localFilePath, book, openConfig, traceId)
        } else {
            ReaderLogger.info(TAG, "openReader route: traceId=$traceId, bookId=$bookId, route=loading")
            onNavigateToBookLoadingActivity(bookId, openConfig)
        }
    }

    private fun navigateToReaderPage(localFilePath: String, book: Book, openConfig: OpenConfig, traceId: String) {
        // With no top activity, this returns without resetting the session, so the previous book's
        // state is left unchanged.
        val activity = ActivityTracker.getTopActivity() ?: return
        val uri = try {
            UriUtils.file2Uri(File(localFilePath))
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "navigateToReaderPage: e=" + Log.getStackTraceString(e))
            null
        }
        // The session is reset even when the URI could not be built; in that case the reader is
        // not opened.
        resetReadingSession(localFilePath, book)
        if (uri != null) {
            ReaderLogger.info(TAG, "openReader launch: traceId=$traceId, bookId=${book.bookId}, bookFilePath=${openConfig.bookFilePath}, autoStartTts=${openConfig.autoStartTts}, fadeInOut=${openConfig.fadeInOut}, fromNote=${openConfig.secondaryLocatorSource != null}, hasTtsProgress=${openConfig.initTtsProgressLocatorSource != null}")
            Reader.openReader(activity, uri, openConfig)
        }
    }

    /**
     * Turns a note into a highlight. The note's CFI must parse, and the locator comes from the
     * stored JSON when it is present and readable, otherwise from the reader's provider.
     */
    private fun Note.toHighlight(): Highlight? {
        val completeCfi = completeCfi
        val cfiParser = cfiParser ?: return null
        val parsedCfi = CFIUtil.parse(completeCfi) ?: run {
            ReaderLogger.debug(TAG, "noteListFlow: parsedCfi is null, completeCfi=$completeCfi")
            return null
        }
        val locatorJson = locatorJson
        val locator = if (locatorJson != null) {
            // runCatching turns malformed JSON into null. A null from either JSON parsing or
            // fromJSON falls back to resolving the parsed CFI.
            runCatching { Locator.fromJSON(JSONObject(locatorJson)) }.getOrNull() ?: cfiParser.toLocator(parsedCfi)
        } else {
            cfiParser.toLocator(parsedCfi)
        } ?: run {
            ReaderLogger.debug(TAG, "noteListFlow: locator is null, completeCfi=$completeCfi")
            return null
        }
        return toAnnotation(parsedCfi, locator)
    }

    private fun openPersistedRaldeVan(book: Book, param: ReaderLauncher.ReaderLaunchParam, traceId: String) {
        // The open runs on applicationScope and launch returns at once, so the caller does not
        // wait for the restore and the restore continues after the caller's screen goes away.
        applicationScope.launch(block = persistedRaldeVanOpener(traceId, book, param, this))
    }

    private fun resetReadingSession(filePath: String, book: Book) {
        // The order matters. Session ids are cleared, then the new book is published, then the
        // highlight list, which replays its last value, is emptied so the previous book's
        // highlights are not shown. Finally the new book's notes are requested.
        currentBookId = null
        currentTtsProgressJson = null
        currentLocatorJson = null
        currentFilePath = filePath
        publishBookInfo(book)
        updateHighlightList(emptyList())
        // The new book's notes are asked for by its id: the reader's own ask (refreshHighlights) reads the
        // book info and is dropped when it falls in the null each update of the open book passes through.
        noteRepository.loadLocalNoteList(book.bookId)
    }

    private fun updateHighlightList(list: List<Highlight>) {
        // Emitting in a launched coroutine keeps callers from suspending.
        applicationScope.launch {
            highlightListFlow.emit(list)
        }
    }

    /**
     * When the loading screen is needed, it is started from the given context.
     */
    override fun launch(context: Context, param: ReaderLauncher.ReaderLaunchParam) {
        openReader(param) { bookId, openConfig ->
            NavigationLauncher.startActivity(createBookLoadingLauncher(bookId, openConfig), context)
        }
    }

    /**
     * When the loading screen is needed, the navigation is posted through the ViewModel instead of
     * a context.
     */
    override fun launchFromViewModel(viewModel: BaseViewModel, param: ReaderLauncher.ReaderLaunchParam) {
        openReader(param) { bookId, openConfig ->
            viewModel.postNavigateActivity(createBookLoadingLauncher(bookId, openConfig))
        }
    }

    /**
     * Clears the session's book id and locator fields, but not currentFilePath or the book info
     * flow, then ends the reader's session.
     */
    override fun dispose() {
        currentBookId = null
        currentTtsProgressJson = null
        currentLocatorJson = null
        ReaderLogger.debug(TAG, "clearSession")
        Reader.clearSession()
    }

    /**
     * Chooses the TTS host and port providers, initializes Reader with user, device and
     * entitlement callbacks, starts reading statistics, and configures the TTS endpoint helper.
     */
    suspend fun init() {
        val configName = coreAppPreference.getTtsServerConfig()
        val config = TtsServerConfig.fromName(configName)

        ReaderLogger.debug(TAG, "init: configName=$configName, config=$config")

        val ttsHostProvider: () -> String
        val ttsPortProvider: () -> Int
        when (config) {
            TtsServerConfig.NONE -> {
                // NONE reads DomainManager on every call, so domain changes made after init are
                // still seen.
                ttsHostProvider = { DomainManager.ttsHost }
                ttsPortProvider = { DomainManager.ttsPort }
            }

            TtsServerConfig.WULANCHABU -> {
                // The !! is evaluated when the reader calls the provider, not here, so a preset
                // without a host or port fails at that call.
                ttsHostProvider = { config.host!! }
                ttsPortProvider = { config.port!! }
            }

            TtsServerConfig.AUDIO -> {
                ttsHostProvider = { config.host!! }
                ttsPortProvider = { config.port!! }
            }

            TtsServerConfig.CUSTOM -> {
                // Values are read once here. A blank or missing host becomes "", and a port that
                // is missing or not numeric becomes 8000; for example, "abc" gives 8000.
                val host = coreAppPreference.getTtsServerCustomHost().orEmpty()
                val port = coreAppPreference.getTtsServerCustomPort()?.toIntOrNull() ?: 8000
                ttsHostProvider = { host }
                ttsPortProvider = { port }
            }
        }

        // The reader id is taken from the member user, then the guest user, then "".
        // voicePreferenceUserId is null when the login user id is blank.
        val loginInfo = userRepository.loginInfo
        // 初始化阅读器
        Reader.initialize(
            retrofitClient = retrofitClient,
            userId = userRepository.userInfo?.readerId ?: userRepository.guestUserInfo?.readerId ?: "",
            voicePreferenceUserId = loginInfo.userId.takeUnless { it.isBlank() },
            isMemberLogin = loginInfo.isMemberLogin,
            deviceId = appConfigRepository.getOrGenerateUUID(),
            useNewTtsConfigs = BasePackageConfigProvider.getConfig().useNewTtsConfigs,
            hostProvider = ttsHostProvider,
            portProvider = ttsPortProvider,
            baseUrlProvider = DomainBaseUrlProvider(DomainManager),
            backgroundSoundRepository = backgroundSoundRepository,
            currentTimeMillisProvider = currentTimeMillisProvider,
            multiRoleRepositoryProvider = multiRoleRepositoryProvider,
            readerBookStateRepositoryProvider = readerBookStateRepositoryProvider,
            ultraHdTtsEntitlementProvider = {
                entitlementsRepository.getEntitlements().firstOrNull { it.entitlementCode == "ULTRA_HD_TTS" }
                    ?.let { UltraHdTtsEntitlement(it.valid == true, it.expiresAt) }
            },
            refreshUltraHdTtsEntitlement = {
                entitlementsRepository.refreshEntitlementsNow("ULTRA_HD_TTS") is com.solviria.app.core.model.Result.Success
            },
        )
        // Reading statistics follow the read progress and read-aloud playback from here on.
        Reader.readingStatManager.start()

        // Region endpoints are mapped from DomainManager on each call to the provider, keeping
        // host, port and weight.
        ReaderTtsEndpointHelper.configureProviders(
            regionEndpointsProvider = {
                DomainManager.getTtsEndpoints().map { endpoint -> TtsEndpoint(endpoint.host, endpoint.port, endpoint.weight) }
            },
            cooldownSecondsProvider = DomainCooldownSecondsProvider(DomainManager),
            baseUrlProvider = DomainBaseUrlProvider(DomainManager),
        )
        // Any preset other than NONE pins the helper to the fixed host and port chosen above.
        ReaderTtsEndpointHelper.setDebugFixedMode(enabled = config != TtsServerConfig.NONE)
    }

    companion object {
        private const val TAG = "ReaderModuleAccessor"

        /**
         * Any exception, including the one raised by a null URI through !!, is logged and returned
         * as null. The only difference from getPublication is which Reader resolver is used.
         */
        suspend fun getConvertedPublication(localFilePath: String): Publication? {
            return try {
                val uri = UriUtils.file2Uri(File(localFilePath))
                Reader.resolvePublicationWithOpenMode(uri!!)
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "getConvertedPublication: e=" + Log.getStackTraceString(e))
                null
            }
        }

        /**
         * Same as getConvertedPublication but resolves with Reader.resolvePublication.
         */
        suspend fun getPublication(localFilePath: String): Publication? {
            return try {
                val uri = UriUtils.file2Uri(File(localFilePath))
                Reader.resolvePublication(uri!!)
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "getPublication: e=" + Log.getStackTraceString(e))
                null
            }
        }
            const val LOG_TAG = "ReaderModuleAccessor"
    }

    /**
     * Opens a web book kept on the shelf: its HTML state is restored into an online book source,
     * which is registered as the reader's online session, then the reader opens its current chapter.
     */
    private fun persistedRaldeVanOpener(
        traceId: String,
        book: Book,
        param: ReaderLauncher.ReaderLaunchParam,
        accessor: ReaderModuleAccessor,
    ): suspend CoroutineScope.() -> Unit = {
        val prepared = withContext(Dispatchers.IO) { accessor.prepareRaldeVanForReader(book, param) }
        val activity = ActivityTracker.getTopActivity()
        if (prepared == null || activity == null) {
            // Nothing is reset on failure, so the previous session's state is kept.
            ReaderLogger.error(TAG, "openReader failed: traceId=$traceId, bookId=${book.bookId}, prepared=${prepared != null}, activity=${activity != null}")
        } else {
            // Starts from the restored progress on the chapter file. The native engine is forced,
            // and the online session id tells the reader which registered source supplies further
            // chapters.
            val openConfig = param.toOpenConfig(prepared.initialProgressJson, prepared.chapterFile.absolutePath, book.ttsProgress).copy(
                forceNativeEngine = true,
                onlineBookSessionId = prepared.onlineSessionId,
                onlineBookInitialContentReady = prepared.initialContentReady,
            )
            ReaderLogger.info(TAG, "openReader launch: traceId=$traceId, bookId=${book.bookId}, onlineSessionId=${prepared.onlineSessionId}")
            // The session is reset with the chapter file path, after preparation on IO has
            // finished, and then the reader opens that file's URI.
            accessor.resetReadingSession(prepared.chapterFile.absolutePath, book)
            Reader.openReader(activity, Uri.fromFile(prepared.chapterFile), openConfig)
        }
    }

    /** A chapter URL as the store keeps it: trimmed http(s) URL, or null when it is not one. */
    private fun normalizeChapterUrl(url: String): String? =
        runCatching { RaldeVanUrlRules.resolveTocUrl(url) }.getOrNull()

    /** Whether a stored progress (locator JSON) holds a reading position. */
    private fun hasReadingProgress(progress: String?): Boolean =
        !progress.isNullOrBlank() && progress != "{}"

    /**
     * The first chapter's content: the stored copy when valid, else what an already registered
     * source holds for it; null lets the new source fetch it.
     */
    private fun resolveInitialChapterContent(
        existingSource: com.solviria.app.reader.OnlineBookSource?,
        chapterIndex: Int?,
        chapterUrl: String,
        chapterTitle: String,
        storedContent: RaldeVanChapterContent?,
    ): RaldeVanChapterContent? {
        // A stored copy always wins, even when a source is already registered.
        if (storedContent != null) return storedContent
        val source = existingSource ?: return null
        // Without a registered source or a known chapter index, null lets the new source fetch the
        // chapter.
        val index = chapterIndex ?: return null
        // A failure in the existing source also yields null rather than propagating.
        val content = runCatching { source.getChapterContent(index) }.getOrNull() ?: return null
        // An empty result from the source becomes null through hasContent.
        return RaldeVanChapterContent(chapterTitle, chapterUrl, content.textContent, content.contentHtml)
            .takeIf { it.hasContent() }
    }

    private suspend fun prepareRaldeVanForReader(
        book: Book,
        param: ReaderLauncher.ReaderLaunchParam?,
    ): PreparedRaldeVan? {
        // Web books are always restored from persisted local state.
        return preparePersistedRaldeVan(book)
    }

    /**
     * 从本地持久化的 HTML 书籍状态恢复章节目录、当前章节与阅读源
     */
    private suspend fun preparePersistedRaldeVan(book: Book): PreparedRaldeVan? {
        // With no stored state the result is null, and the opener logs the failure.
        val state = raldeVanLocalStore.getState(book.bookId) ?: return null
        // Parse rules come from suggestJson; a blank or missing value leaves them null.
        val parseRules = state.suggestJson
            ?.takeUnless { it.isBlank() }
            ?.let { MoshiProvider.fromJson<RaldeVanTaskParseRules>(it) }
        // TOC entries whose URL does not normalize are dropped.
        val chapters = raldeVanLocalStore.getTocEntries(book.bookId).mapNotNull { entry ->
            normalizeChapterUrl(entry.chapterUrl)?.let { url -> RaldeVanChapter(entry.chapterTitle, url) }
        }
        // A source already registered for this book is reused later instead of registering a new
        // one.
        val existingSourceId = Reader.findRaldeVanSourceId(book.bookId)
        val existingSource = Reader.getRaldeVanSource(existingSourceId)
        // The stored progress is matched against the TOC URLs to find its chapter.
        val progressLocator = book.progress?.let { progress ->
            prepareRaldeVanLocatorForToc(progress, chapters.map { it.url })
        }
        // 已有阅读源时优先使用 TTS 进度定位
        val ttsLocator = if (existingSource != null) {
            book.ttsProgress?.let { ttsProgress ->
                prepareRaldeVanLocatorForToc(ttsProgress, chapters.map { it.url })
            }
        } else {
            null
        }
        // TTS progress takes priority over reading progress only when a source already exists.
        val locator = ttsLocator ?: progressLocator
        // Falls back through the locator's chapter, the stored current chapter, the stored first
        // chapter, then the first TOC entry. If all are missing, the book cannot be opened and the
        // result is null.
        val chapterUrl = locator?.chapterUrl
            ?: state.currentChapterUrl?.let { normalizeChapterUrl(it) }
            ?: state.firstChapterUrl?.let { normalizeChapterUrl(it) }
            ?: chapters.firstOrNull()?.url
            ?: return null
        // The stored current title is used when it is not blank, then the TOC title for this URL,
        // then the book title.
        val chapterTitle = state.currentChapterTitle?.takeUnless { it.isBlank() }
            ?: chapters.firstOrNull { it.url == chapterUrl }?.title
            ?: book.title
        // Every cached chapter that parses and has content, keyed by URL; for a duplicate URL, the
        // later entry wins through toMap.
        val cachedContents = raldeVanLocalStore.getChapterCaches(book.bookId).mapNotNull { cache ->
            runCatching { MoshiProvider.fromJson<RaldeVanChapterContent>(cache.payloadJson) }
                .getOrNull()
                ?.takeIf { it.hasContent() }
                ?.let { cache.chapterUrl to it }
        }.toMap()
        val cachedChapter = raldeVanLocalStore.getChapterCache(
            book.bookId,
            chapterUrl,
            currentTimeMillisProvider()
        )
        val storedContent = cachedChapter?.payloadJson?.let {
            MoshiProvider.fromJson<RaldeVanChapterContent>(it)
        }
        val chapterContent = resolveInitialChapterContent(
            existingSource,
            locator?.chapterIndex,
            chapterUrl,
            chapterTitle,
            storedContent?.takeIf { it.hasContent() }
        )
        // A file is written even with no content, using empty text, so the reader always has a
        // chapter file to open.
        val chapterFile = RaldeVanChapterCache.writeChapterFile(
            appContext,
            state.bookSourceId,
            chapterContent ?: RaldeVanChapterContent(chapterTitle, chapterUrl, "")
        )
        // An empty TOC becomes a single entry for the starting chapter.
        val readerChapters = chapters.ifEmpty { listOf(RaldeVanChapter(chapterTitle, chapterUrl)) }
        // A new source is registered only when none exists. Its last argument is true only when
        // neither reading progress nor TTS progress holds a position; for example, progress "{}"
        // and null TTS progress give true.
        val sourceId = existingSourceId ?: Reader.registerRaldeVanSource(
            RaldeVanOnlineBookSource(
                appContext,
                state.bookSourceId,
                book.bookId,
                book.title,
                book.author,
                book.cover,
                state.siteCode ?: "",
                state.library?.takeUnless { it.isBlank() } ?: "zh",
                state.language?.takeUnless { it.isBlank() },
                state.tocUrl ?: "",
                chapterUrl,
                parseRules,
                bookRepository,
                readerChapters,
                chapterContent,
                cachedContents,
                !hasReadingProgress(book.progress) && !hasReadingProgress(book.ttsProgress)
            )
        )
        // True when content was resolved or a source was already registered.
        val hasContent = chapterContent != null || existingSourceId != null
        // The chosen locator's JSON is used, or the book's raw progress when no locator matched.
        val initialProgressJson = locator?.locatorJson ?: book.progress
        return PreparedRaldeVan(chapterFile, sourceId, hasContent, initialProgressJson)
    }
}
