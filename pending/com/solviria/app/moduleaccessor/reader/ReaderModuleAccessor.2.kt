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
import com.solviria.app.reader.tts.ReaderTtsEndpoint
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
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import mapper.toHighlight
import app.image.source.NavigationLauncher
import navigation.open
import app.network2.LoggingApiClient
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import book.transfer.ReaderUploadProgressEvent
import java.io.File
import java.util.UUID

class ReaderModuleAccessor(private val appContext: Context, private val retrofitClient: LoggingApiClient, private val applicationScope: CoroutineScope, private val userRepository: IUserRepository, private val bookRepository: IBookRepository, private val raldeVanLocalStore: RaldeVanLocalStore, private val noteRepository: INoteRepository, private val bookmarkRepository: IBookmarkRepository, private val appConfigRepository: AppConfigRepository, private val serverConfigRepository: IServerConfigRepository, private val shareRepository: IShareRepository, private val readingStatRepository: IReadingStatRepository, private val entitlementsRepository: IEntitlementsRepository, private val coreAppPreference: AppPreferences, conversationRepository: IConversationRepository, sseManager: SseClient, private val currentTimeMillisProvider: () -> Long, private val multiRoleRepositoryProvider: () -> MultiRoleRepository, private val readerBookStateRepositoryProvider: () -> ReaderBookStateRepository) : ReaderLauncher {

    private data class PreparedRaldeVan(val chapterFile: File, val onlineSessionId: String, val initialContentReady: Boolean, val initialProgressJson: String)

    private val backgroundSoundRepository = object : BackgroundSoundSource {
        override fun observeSounds(): Flow<List<BackgroundSound>> {
            return serverConfigRepository.getBackgroundMusicListFlow().map { musicList -> musicList.map { it.toBackgroundSound() } }
        }
    }
    private var currentFilePath: String = ""
    private val readingBookInfoFlow= MutableStateFlow<ReadingBookInfo?>(value = null)

    // 先置空再赋值，保证相同的书籍信息也会重新发射
    private fun publishBookInfo(book: Book) {
        publishReadingBookInfo(
            ReadingBookInfo(
                bookId = book.bookId,
                author = book.author,
                title = book.title,
                bookFileType = book.sourceFileType.toReaderBookFileType(),
                importState = toReaderImportState(book.importState),
                bookCover = book.cover,
                isLocalOnlyBook = book.isLocalOnlyBook,
                localFilePath = book.localFilePath,
            )
        )
    }

    private var currentBookId: String? = null
    private var currentProgressJson: String? = null
    private var currentTtsProgressJson: String? = null
    private var currentLocatorJson: String? = null
    private var pendingOpenCallback: (() -> Unit)? = null

    // 先置空再赋值，保证相同的书籍信息也会重新发射
    private fun publishReadingBookInfo(newReadingBookInfo: ReadingBookInfo) {
        // Setting null first forces a new emission even when the new value equals the current one,
        // since a StateFlow drops values equal to what it already holds. Collectors of this flow
        // therefore see null briefly and must tolerate it.
        readingBookInfoFlow.value = null
        readingBookInfoFlow.value = newReadingBookInfo
    }

    private fun updateReadingBookInfo(book: Book) {
        // The update is applied only when no session book is set or the book matches the one
        // shown, so a change to some other book in the library never replaces the open book's
        // info.
        if (currentBookId == null || readingBookInfoFlow.value?.bookId == book.bookId) {
            publishReadingBookInfo(
                ReadingBookInfo(
                    bookId = book.bookId,
                    author = book.author,
                    title = book.title,
                    bookCover = book.cover,
                    importState = toReaderImportState(book.importState),
                    bookFileType = book.sourceFileType.toReaderBookFileType(),
                    isLocalOnlyBook = book.isLocalOnlyBook,
                    localFilePath = book.localFilePath,
                )
            )
        }
    }


    private fun describeOpenRequest(param: ReaderLauncher.ReaderLaunchParam, localFilePath: String, progressJson: String?, ttsProgressJson: String?, openConfig: OpenConfig): String {
        return "bookId=${param.bookId}, hasLocalFile=${localFilePath.isValidPath()}, bookFilePath=${openConfig.bookFilePath}, autoStartTts=${openConfig.autoStartTts}, fadeInOut=${openConfig.fadeInOut}, hasProgress=$progressJson, hasTtsProgress=$ttsProgressJson, fromNote=${param.clickNote != null}"
    }

    private fun generateTraceId(bookId: String): String {
        return "reader_${bookId}_${(UUID.randomUUID().toString().take(8))}"
    }

    private fun toReaderImportState(importState: ImportState): ReaderImportState {
        return when (importState) {
            ImportState.Idle -> ReaderImportState.Idle
            ImportState.Importing -> ReaderImportState.Importing
            ImportState.Complete -> ReaderImportState.Complete
            is ImportState.Failed -> ReaderImportState.Failed(importState.msg)
            ImportState.GuestComplete -> ReaderImportState.GuestComplete
            ImportState.Waiting -> ReaderImportState.Waiting
        }
    }

    private fun createBookLoadingLauncher(bookId: String, openConfig: OpenConfig): NavigationLauncher {
        return BookLoadingActivity.createLauncher(bookId) { book ->
            val localFilePath = book.localFilePath
            navigateToReaderPage(localFilePath, book, openConfig.copy(bookFilePath = localFilePath, fadeInOut = true), generateTraceId(book.bookId))
        }
    }

    private var cfiParser: HighlightRepository.LocatorProvider? = null // CFI解析器
    // 高亮列表内部状态流
    private val highlightListFlow = FlowUtils.createSharedFlow<List<Highlight>>()

    @OptIn(ExperimentalCoroutinesApi::class)
    private val noteFlow: Flow<List<Note>> = readingBookInfoFlow.map { it?.bookId }.distinctUntilChanged().flatMapLatest { bookId ->
        noteRepository.searchNoteListFlowByBookId(bookId)
    }
    @OptIn(ExperimentalCoroutinesApi::class)
    private val bookmarkListFlow: SharedFlow<List<ReaderBookmark>> = readingBookInfoFlow.map { it?.bookId }.distinctUntilChanged().flatMapLatest { bookmarkRepository.getFlow(it) }
        .map { bookmarkList -> bookmarkList.map { it.toReaderBookmark() } }
        .shareIn(applicationScope, SharingStarted.Eagerly)
    private val uploadProgressFlow: SharedFlow<ReaderUploadProgressEvent> = bookRepository.getUploadProgressEventFlow()
        .map { event -> ReaderUploadProgressEvent(event.bookId, event.progress, toReaderImportState(event.importState)) }
        .shareIn(applicationScope, SharingStarted.Eagerly)

    init {
        val bookCommunicator = bookCommunicator(this)

        // Notes are converted to highlights whenever the current book's notes change.
        // collectLatest abandons an unfinished conversion when a newer list arrives.
        applicationScope.launch {
            noteFlow.collectLatest { noteList ->
                highlightListFlow.emit(convertNotesToHighlights(noteList))
            }
        }

        val conversationCommunicator = ConversationCommunicator(conversationRepository, sseManager)
        val shareCommunicator = ShareCommunicator(shareRepository, userRepository)
        val appConfigCommunicator = AppConfigCommunicator(appContext, applicationScope, appConfigRepository)
        val readingStatCommunicator = ReadingStatCommunicator(userRepository, readingStatRepository)
        val noteCommunicator = noteCommunicator(this, bookCommunicator)
        val bookmarkCommunicator = BookmarkCommunicator(this, bookCommunicator)

        val readerSetup = readerSetup(this@ReaderModuleAccessor, bookCommunicator, noteCommunicator, bookmarkCommunicator, conversationCommunicator, shareCommunicator, appConfigCommunicator, readingStatCommunicator)
        // The communicators are built and handed to Reader before any Reader flows are collected,
        // so progress callbacks arriving from Reader can reach them.
        Reader.setCommunicators(readerSetup)

        applicationScope.launch {
            Reader.observeReadProgress()
                .collect(readProgressCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            Reader.observeTtsProgress()
                .collect(ttsProgressCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            Reader.observeProgressEvents().collect(readerProgressEventCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            runStartupTask()
        }

        applicationScope.launch {
            bookRepository.getUpdateBookFlow().collect(bookChangeCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            bookRepository.allDisplayBookListWrapperFlow.collect(bookListCollector(this@ReaderModuleAccessor))
        }

        applicationScope.launch {
            userRepository.loginTypeFlow.collect(loginStateCollector(this@ReaderModuleAccessor))
        }
    }

    private fun convertNotesToHighlights(noteList: List<Note>): List<Highlight> {
        // Only notes in NORMAL status become highlights. Notes whose CFI or locator cannot be
        // resolved are dropped instead of failing the whole list.
        return noteList.filter { it.status == NoteStatus.NORMAL }.mapNotNull { it.toHighlight() }
    }

    private fun adjustNoteBookId(invokeFunName: String, note: Note): Note? {
        // The note is re-keyed to the book currently shown in the reader, whatever book id it
        // carried before. With no current book the note is rejected and null is returned.
        val bookId = readingBookInfoFlow.value?.bookId
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "getNoteWithAdjustBookId: bookId is null or empty, invokeFunName=$invokeFunName")
            return null
        }
        return note.copy(bookId = bookId)
    }

    private fun openReader(param: ReaderLauncher.ReaderLaunchParam, onNavigateToBookLoadingActivity: (String, OpenConfig) -> Unit) {
        val bookId = param.bookId
        val traceId = generateTraceId(bookId)
        val book = bookRepository.getBookById(bookId)
        // An unknown book id is only logged. Nothing is opened and the caller gets no callback.
        if (book == null) {
            ReaderLogger.info(TAG, "openReader start: traceId=$traceId, bookId=$bookId, foundBook=false")
            return
        }
        // Online books take a separate asynchronous path, and the local file checks below are
        // skipped.
        if (book.bookSource is BookSource.OnlineSource) {
            openPersistedRaldeVan(book, param, traceId)
            return
        }
        val localFilePath = book.localFilePath
        val progress = book.progress
        val ttsProgress = book.ttsProgress
        // Any callback left from an earlier open request is discarded so it cannot fire for this
        // book.
        pendingOpenCallback = null
        val openConfig = createOpenConfig(param, progress, localFilePath, ttsProgress)
        ReaderLogger.info(TAG, "openReader start: traceId=$traceId, ${describeOpenRequest(param, localFilePath, progress, ttsProgress, openConfig)}")
        // A usable local file opens the reader at once. Otherwise the loading page fetches the
        // book and then opens the reader itself with fadeInOut enabled.
        if (localFilePath.isValidPath()) {
            ReaderLogger.info(TAG, "openReader route: traceId=$traceId, bookId=$bookId, route=reader")
            navigateToReaderPage(localFilePath, book, openConfig, traceId)
        } else {
            ReaderLogger.info(TAG, "openReader route: traceId=$traceId, bookId=$bookId, route=loading")
            onNavigateToBookLoadingActivity(bookId, openConfig)
        }
    }

    private fun navigateToReaderPage(localFilePath: String, book: Book, openConfig: OpenConfig, traceId: String) {
        // Without a foreground activity the request is silently dropped, and the session is not
        // reset.
        val activity = ActivityTracker.getTopActivity() ?: return
        val uri = try {
            UriUtils.file2Uri(File(localFilePath))
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "navigateToReaderPage: e=" + Log.getStackTraceString(e))
            null
        }
        // The session is reset before the uri is checked, so a path that fails to convert still
        // clears the previous book's state and highlights.
        resetReadingSession(localFilePath, book)
        if (uri != null) {
            ReaderLogger.info(TAG, "openReader launch: traceId=$traceId, bookId=${book.bookId}, bookFilePath=${openConfig.bookFilePath}, autoStartTts=${openConfig.autoStartTts}, fadeInOut=${openConfig.fadeInOut}, fromNote=${openConfig.secondaryLocatorSource != null}, hasTtsProgress=${openConfig.initTtsProgressLocatorSource != null}")
            Reader.openBook(activity, uri, openConfig)
        }
    }

    private fun Note.toHighlight(): Highlight? {
        val completeCfi = completeCfi
        // Until cfiParser has been assigned, every note maps to null, so the highlight list stays
        // empty.
        val cfiParser = cfiParser ?: return null
        val parsedCfi = CFIUtil.p(completeCfi) ?: run {
            ReaderLogger.debug(TAG, "noteListFlow: parsedCfi is null, completeCfi=$completeCfi")
            return null
        }
        val locatorJson = locatorJson
        val locator = if (locatorJson != null) {
            // A stored locator is preferred. If it is missing or fails to parse, the locator is
            // derived from the parsed CFI instead.
            runCatching { Locator.fromJSON(JSONObject(locatorJson)) }.getOrNull() ?: cfiParser.toLocator(parsedCfi)
        } else {
            cfiParser.toLocator(parsedCfi)
        } ?: run {
            ReaderLogger.debug(TAG, "noteListFlow: locator is null, completeCfi=$completeCfi")
            return null
        }
        return toHighlight(parsedCfi, locator)
    }

    private fun openPersistedRaldeVan(book: Book, param: ReaderLauncher.ReaderLaunchParam, traceId: String) {
        applicationScope.launch(block = persistedRaldeVanOpener(traceId, book, param, this))
    }

    private fun resetReadingSession(filePath: String, book: Book) {
        // currentBookId is set to null here so that updateReadingBookInfo accepts updates for the
        // newly opened book.
        currentBookId = null
        currentTtsProgressJson = null
        currentLocatorJson = null
        currentFilePath = filePath
        publishBookInfo(book)
        // Highlights are cleared through a launched coroutine, so the emission is asynchronous and
        // may land after emissions started later.
        updateHighlightList(emptyList())
    }

    private fun updateHighlightList(list: List<Highlight>) {
        // emit is suspending, so it is launched in the application scope to make this callable
        // from non-suspending code.
        applicationScope.launch {
            highlightListFlow.emit(list)
        }
    }

    override fun openReader(context: Context, param: ReaderLauncher.ReaderLaunchParam) {
        openReader(param) { bookId, openConfig ->
            createBookLoadingLauncher(bookId, openConfig).open(context)
        }
    }

    override fun openReader(viewModel: BaseViewModel, param: ReaderLauncher.ReaderLaunchParam) {
        openReader(param) { bookId, openConfig ->
            viewModel.navigate(createBookLoadingLauncher(bookId, openConfig))
        }
    }

    override fun clearSession() {
        // Only the in-memory ids and progress are cleared here. readingBookInfoFlow and the
        // highlights keep their last values.
        currentBookId = null
        currentTtsProgressJson = null
        currentLocatorJson = null
        ReaderLogger.debug(TAG, "clearSession")
        Reader.clearSession()
    }

    suspend fun init() {
        val configName = coreAppPreference.getTtsServerConfig()
        val config = TtsServerConfig.fromName(configName)

        ReaderLogger.debug(TAG, "init: configName=$configName, config=$config")

        // Host and port are passed as providers. For NONE they are read from DomainManager on
        // every call, so later domain updates take effect without calling init again.
        val ttsHostProvider: () -> String
        val ttsPortProvider: () -> Int
        when (config) {
            TtsServerConfig.NONE -> {
                ttsHostProvider = { DomainManager.getTtsHost() }
                ttsPortProvider = { DomainManager.getTtsPort() }
            }

            TtsServerConfig.WULANCHABU -> {
                ttsHostProvider = { config.host!! }
                ttsPortProvider = { config.port!! }
            }

            TtsServerConfig.AUDIO -> {
                ttsHostProvider = { config.host!! }
                ttsPortProvider = { config.port!! }
            }

            TtsServerConfig.CUSTOM -> {
                val host = coreAppPreference.getTtsServerCustomHost().orEmpty()
                // A missing or non-numeric custom port falls back to 8000. A missing custom host
                // becomes an empty string.
                val port = coreAppPreference.getTtsServerCustomPort()?.toIntOrNull() ?: 8000
                ttsHostProvider = { host }
                ttsPortProvider = { port }
            }
        }

        val loginInfo = userRepository.loginInfo
        // 初始化阅读器
        Reader.init(
            retrofitClient = retrofitClient,
            readerId = userRepository.userInfo?.readerId ?: userRepository.guestUserInfo?.readerId ?: "",
            userId = loginInfo.userId.takeUnless { it.isBlank() },
            isMemberUser = loginInfo.isMemberLogin,
            uuid = appConfigRepository.getOrGenerateUUID(),
            platformType = BasePackageConfigProvider.getConfig().platformType(),
            ttsHostProvider = ttsHostProvider,
            ttsPortProvider = ttsPortProvider,
            ttsTokenProvider = { DomainManager.getTtsToken() },
            backgroundSoundSource = backgroundSoundRepository,
            currentTimeMillisProvider = currentTimeMillisProvider,
            multiRoleRepositoryProvider = multiRoleRepositoryProvider,
            readerBookStateRepositoryProvider = readerBookStateRepositoryProvider,
            ultraHdTtsEntitlementProvider = {
                entitlementsRepository.entitlements.firstOrNull { it.entitlementCode == "ULTRA_HD_TTS" }
                    ?.let { UltraHdTtsEntitlement(it.valid == true, it.expiresAt) }
            },
            initCallback = initCallback(this),
        )

        ReaderTtsEndpointHelper.configureProviders(
            endpointsProvider = {
                DomainManager.getTtsEndpoints().map { endpoint -> ReaderTtsEndpoint(endpoint.host, endpoint.port, endpoint.weight) }
            },
            cooldownProvider = DomainManager::getTtsCooldown,
            baseUrlProvider = DomainManager::getTtsBaseUrl,
        )
        // Any selection other than NONE puts the TTS endpoint helper into fixed debug mode.
        ReaderTtsEndpointHelper.setDebugFixedMode(enabled = config != TtsServerConfig.NONE)
    }

    companion object {
        private const val TAG = "ReaderModuleAccessor"

        suspend fun getConvertedPublication(localFilePath: String): Publication? {
            return try {
                val uri = UriUtils.file2Uri(File(localFilePath))
                // A null uri throws inside try, so a failed conversion returns null instead of
                // crashing.
                Reader.getConvertedPublication(uri!!)
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "getConvertedPublication: e=" + Log.getStackTraceString(e))
                null
            }
        }

        suspend fun getPublication(localFilePath: String): Publication? {
            return try {
                val uri = UriUtils.file2Uri(File(localFilePath))
                // A null uri throws inside try, so a failed conversion returns null instead of
                // crashing.
                Reader.getPublication(uri!!)
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "getPublication: e=" + Log.getStackTraceString(e))
                null
            }
        }
    }

}
