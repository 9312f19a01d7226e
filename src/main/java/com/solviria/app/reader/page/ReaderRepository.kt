/*
 * Acts as the process-wide entry point of the reader. It opens a book from a Uri into a
 * PublicationHolder for the PDF, EPUB, TXT or native engine, wraps the voice, font, conversion,
 * RAG and error-report endpoints, and rasterises book images for the native engine. An open runs
 * open → openWithPerfTracking → doOpen. doOpen either reuses the held reader or calls
 * getPublicationFromUri, then picks an engine and a start locator and hands off to openPdf,
 * openEpub, openTxt or openNative, each of which builds TTS data through getTtsInitData. The held
 * reader, its uri and its file path are shared state: only a successful doOpen sets them, and
 * checkAndClearReaderInitData clears them. Favourite-voice changes carry per-voice version numbers
 * and mutexes, so only the latest toggle may roll back local state.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.launch
import app.reader.service.HighlightRepository
import org.readium.adapter.pdfium.navigator.PdfiumEngineProvider
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.Url
import android.annotation.SuppressLint
import android.net.Uri
import androidx.core.content.res.ResourcesCompat
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderEnvironment
import com.solviria.app.reader.backgroundmusic.BackgroundMusicController
import com.solviria.app.reader.backgroundmusic.BackgroundMusicStore
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.local.VoicePreferenceReference
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.network.response.VoiceDetailDTO
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.domain.LocalPublicationRetriever
import com.solviria.app.reader.preference.LegadoTxtPreferencesFactory
import com.solviria.app.reader.preference.PdfiumPreferencesManagerFactory
import com.solviria.app.reader.preference.PreferencesManagerFactory
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.navigatorPreferencesDataStore
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.utils.CoroutineQueue
import com.solviria.app.reader.utils.extensions.resolveLanguage
import app.reader.font.FontProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import app.service.locator.ServiceLocator
import app.log.ReaderLogger
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.r2.navigator.pdf.PdfNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.FontFamily
import reader.session.PdfReaderState
import reader.session.PublicationHolder
import reader.session.TxtReaderState
import app.valnetro.myvoice.ValneTroService
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.ProgressType
import com.solviria.app.reader.engine.EngineId
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.reader.nativ.navigator.NativeLocationComparator
import com.solviria.reader.nativ.navigator.NativeLocationOrder
import app.engine.dev.EngineSelector
import app.href.supportsEpubCfi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.services.isProtected
import org.readium.r2.shared.util.DebugError
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.datasource.remote.api.ApiDataSource
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.network.request.VoicePreferenceItem
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import kotlinx.coroutines.sync.withLock
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.reader.data.datasource.remote.convert.EpubConvertDataSource
import com.solviria.app.reader.data.datasource.remote.rag.RagBuildDataSource
import com.solviria.app.reader.domain.ReaderDomainError
import com.solviria.app.reader.preference.AndroidTtsPreferencesManagerFactory
import com.solviria.app.reader.tts.offline.OfflineTtsConfiguration
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.tts.offline.OfflineTtsConfigStore
import com.solviria.app.reader.tts.offline.OfflineTtsEngineProvider
import com.solviria.app.reader.tts.remotetts.RemoteTtsEngineProvider
import app.reader.font.DefaultFontProvider
import org.readium.navigator.media.common.DefaultMediaMetadataProvider
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.publication.services.isRestricted
import org.readium.r2.shared.publication.services.protectionError
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.toUrl
import reader.session.TtsInitData
import java.io.File
import com.solviria.app.reader.OnlineBookSource
import com.solviria.app.reader.preference.EpubPreferencesManagerFactory
import app.reader.engine.ReaderEngineState as LegadoEngineHost
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.toDebugDescription
import reader.session.EpubReaderState
import reader.session.OnlineReadingSource
import app.network.api.ErrorCollectionRequest
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.data.network.api.ConversionStatus
import java.util.concurrent.CancellationException
import app.network.api.ErrorItem
import app.network.api.SeatStatusResp
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.data.model.network.response.RagStatusResponse
import kotlinx.coroutines.coroutineScope
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.LruCache
import android.util.Size
import com.bumptech.glide.Glide
import com.caverock.androidsvg.SVG
import com.solviria.reader.nativ.css.image.SvgColorRouter
import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import app.reader.engine.BookImageProvider
import app.reader.engine.ReaderEngineState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import reader.style.ThemeColorTokens as ThemePalette
import reader.style.ThemePalettes
import java.io.FileInputStream
import java.io.InputStream
import java.util.Collections
import java.util.LinkedHashMap

@SuppressLint("StaticFieldLeak")
object ReaderRepository {
    /**
     * Main-dispatcher scope for work this object starts itself: the initial font-list load and the
     * background music controller. Nothing here cancels it, so its jobs run for as long as the
     * process does.
     */
    private val scope = MainScope()
    /**
     * No replay and one slot of extra buffer. An event emitted while nobody collects is lost.
     * While one event is still waiting for a slow collector, tryEmit in onTxtEncodingGuess returns
     * false and the new event is dropped.
     */
    private val _events = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<EncodingFallbackEvent> = _events.asSharedFlow()

    /**
     * Read when the object is first touched, so BaseApp must already hold its instance by then.
     * The same context feeds every data source, retriever and provider below.
     */
    private val app = BaseApp.getInstance()
    private val appBridge = ReaderEnvironment(app)

    /**
     * The font list is built on first read. That read happens while the object is initialised,
     * because fonts below calls getFonts straight away.
     */
    private val fontsProviderDelegate = lazy { createFontProvider() }
    private val fontsProvider: FontProvider by fontsProviderDelegate

    /**
     * A snapshot of the provider's fonts taken during initialisation. The backing MutableStateFlow
     * isn't kept anywhere, so this flow keeps that first list.
     */
    val fonts = MutableStateFlow(fontsProvider.getFonts()).asStateFlow()

    private val microStyleState = MutableStateFlow<List<ReaderFont>>(emptyList())
    val microStyleFonts = microStyleState.asStateFlow()

    /**
     * Every public open goes through this queue via enqueueAndAwait in open.
     */
    private val queue = CoroutineQueue()

    /**
     * One facade shared by every reader state and every TTS init data built here. The stop calls
     * in doOpen and checkAndClearReaderInitData therefore act on the same service the readers use.
     */
    internal val mediaService = MediaServiceFacade(app)

    /**
     * Both music objects are created on first use. The controller's delegate reads musicStore, so
     * creating the controller also creates the store, and the two always share one store instance.
     */
    private val musicStoreDelegate = lazy { BackgroundMusicStore(app, Reader.backgroundSoundRepository) }
    private val musicControllerDelegate = lazy {
        BackgroundMusicController(app, musicStore, scope)
    }

    private val musicStore by musicStoreDelegate

    /** Every store handle shares the one store instance. */
    private fun createBackgroundMusicStore(): BackgroundMusicStore = musicStoreDelegate.value
    /**
     * Hands out the lazily created controller. Every path to it, including lazyMusicController and
     * backgroundMusicController, ends in this same delegate and so gets the same instance.
     */
    private fun createBackgroundMusicController(): BackgroundMusicController = musicControllerDelegate.value

    private val musicController by musicControllerDelegate

    /**
     * Turns a Uri into the result that getPublicationFromUri and resolvePublication read: a temp
     * file, its format and an optional prepared asset. LCP support is passed in only if the LCP
     * service was obtained; otherwise null is passed. The init block builds it again with the same
     * arguments.
     */
    private var publicationRetriever = LocalPublicationRetriever(
        app,
        app.cacheDir,
        appBridge.assetRetriever,
        appBridge.lcpService.getOrNull(),
    )

    /**
     * Reuse cache: the holder from the last successful open, keyed by currentUri and
     * currentBookId. Despite its name, currentBookId stores the open config's bookFilePath. doOpen
     * compares it with the new bookFilePath before reusing the holder.
     */
    private var activeReader: PublicationHolder? = null
    private var currentUri: Uri? = null
    private var currentBookId: String? = null

    private val mutex = Mutex()

    /**
     * Latest favourite-operation version per local voice id. It is read and written only inside
     * synchronized(lock).
     */
    private val versions = mutableMapOf<String, Long>()

    // 每次收藏操作都会为对应的 voiceId 生成一个递增版本号，并附带该 voiceId 的 Mutex。
    private data class FavoriteOperation(val version: Long, val mutex: Mutex)

    /**
     * One mutex per local voice id, created on the first member toggle and kept afterwards.
     * Requests for the same voice are therefore sent one at a time, while different voices proceed
     * in parallel.
     */
    private val mutexes = mutableMapOf<String, Mutex>()

    // 保护版本号和 Mutex 映射的锁。
    private val lock = Any()

    /**
     * Atomically bumps the voice's version and returns it together with that voice's mutex.
     * Example: three toggles of voice "a" get versions 1, 2 and 3. If the first one fails after
     * the third has begun, versions["a"] is already 3, so applyFavoriteOperation skips the
     * rollback for version 1.
     */
    private fun nextFavoriteOperation(voiceId: String): FavoriteOperation {
        synchronized(lock) {
            val newVersion = (versions[voiceId] ?: 0L) + 1L
            versions[voiceId] = newVersion
            val voiceMutex = mutexes.getOrPut(voiceId) { Mutex() }
            return FavoriteOperation(newVersion, voiceMutex)
        }
    }

    /**
     * The last tag set fetched by getRemoteVoiceFromServerNew. It stays an empty VoiceTagsDTO
     * until a fetch succeeds, and a failed fetch keeps the previous value.
     */
    private val _voiceTags = MutableStateFlow(VoiceTagsDTO())
    val voiceTags: StateFlow<VoiceTagsDTO> = _voiceTags.asStateFlow()

    /**
     * Runs once, on first access. It rebuilds the retriever and starts loading the cached font
     * list on the main scope, so loadedFonts may still be empty right after first access.
     */
    init {
        publicationRetriever = LocalPublicationRetriever(
            app,
            app.cacheDir,
            appBridge.assetRetriever,
            appBridge.lcpService.getOrNull(),
        )
        scope.launch { loadCachedFontList() }
    }

    // 根据当前打开的出版物把解析后的 CFI 转换为 Locator。
    private val cfiLocatorResolver = HighlightRepository.LocatorProvider { parsedCfi ->
        activeReader?.let { CFIUtil.createLocatorByParsedCfi(it.publication, parsedCfi) }
    }

    private fun isCloneVoice(it: VoiceDetailDTO): Boolean =
        it.voiceType.equals("CLONE", true)

    private fun voiceIdOf(it: VoiceDetailDTO) = it.voiceId

    /**
     * Builds the PDF reader state. The Pdfium engine receives the password, and the last argument
     * tells the state whether one was given. TTS data may be null, in which case the state is
     * built without it. This opener never fails; it returns Try only to match the other openers.
     */
    private suspend fun openPdf(
        publication: Publication,
        initialLocator: Locator?,
        bookId: String,
        pdfPassword: String?,
    ): Try<PdfReaderState, PublicationOpenException> {
        val navigatorFactory = PdfNavigatorFactory(
            publication,
            PdfiumEngineProvider(password = pdfPassword),
        )
        val ttsInitData = getTtsInitData(publication, bookId)
        val preferencesManagerFactory: PreferencesManagerFactory<PdfiumPreferences> =
            PdfiumPreferencesManagerFactory(app.navigatorPreferencesDataStore)
        // PDF settings live under their own key; EPUB and TXT share a different one.
        val preferencesManager = preferencesManagerFactory.createPreferenceManager("user_setting_preference_pdf")
        // 页面颜色取自当前阅读主题
        val readTheme = ReaderPreference.getColorModeSync(Reader.nightModeState.value)
        val themePageColor = ResourcesCompat.getColor(BaseApp.getInstance().resources, readTheme.colorRes, null)
        // The stored preferences are overwritten on every open. Page colour follows the current
        // day or night theme, and the selection colour is the fixed default, whatever was stored
        // before.
        val preferences = preferencesManager.preferences.value.copy(
            backgroundColor = Color(themePageColor),
            selectionBackgroundColor = Color(getDefaultBackgroundColor()),
        )
        preferencesManager.setPreferences(preferences)
        return Try.success(
            PdfReaderState(
                publication,
                initialLocator,
                navigatorFactory,
                preferencesManager,
                ttsInitData,
                mediaService,
                pdfPassword != null,
            ),
        )
    }

    /**
     * Builds a TXT reader state on the Readium TXT navigator with the Legado adapter. The font
     * saved for the book's resolved language is applied. With no language or no saved font,
     * fontFamily is cleared so the default font applies. Selection and text colour are reset on
     * every open; the background colour is left as stored.
     */
    private suspend fun openTxt(
        publication: Publication,
        initialLocator: Locator?,
        bookFilePath: String,
        bookId: String,
    ): Try<TxtReaderState, PublicationOpenException> {
        val preferencesManagerFactory: PreferencesManagerFactory<LegadoTxtPreferences> =
            LegadoTxtPreferencesFactory(app.navigatorPreferencesDataStore)
        val preferencesManager = preferencesManagerFactory.createPreferenceManager("user_setting_preference_epub")
        // resolveLanguage receives the file path. A null language skips the font lookup and leads
        // to the default-font branch.
        val savedFontName = publication.resolveLanguage(bookFilePath)?.let { language ->
            ReaderPreference.getFontPreference(language)
        }
        ReaderLogger.debug("ReaderRepository", "savedFontName $savedFontName")
        // 有保存的字体时使用该字体，否则使用默认字体
        if (savedFontName != null) {
            val value = preferencesManager.preferences.value
            preferencesManager.setPreferences(
                value.copy(
                    fontFamily = FontFamily(savedFontName),
                    selectionBackgroundColor = Color(getDefaultBackgroundColor()),
                    textColor = Color(getDefaultTextColor()),
                ),
            )
        } else {
            val value = preferencesManager.preferences.value
            preferencesManager.setPreferences(
                value.copy(
                    fontFamily = null,
                    selectionBackgroundColor = Color(getDefaultBackgroundColor()),
                    textColor = Color(getDefaultTextColor()),
                ),
            )
        }
        val navigatorFactory = org.readium.r2.navigator.txt.TxtNavigatorFactory(
            publication,
            org.readium.adapter.txtlegado.navigator.LegadoTxtNavigatorFactory(applicationContext = app.applicationContext),
        )
        val ttsInitData = getTtsInitData(publication, bookId)
        return Try.success(
            TxtReaderState(
                publication,
                initialLocator,
                preferencesManager,
                navigatorFactory,
                ttsInitData,
                mediaService,
            ),
        )
    }

    /**
     * Rebuilds the whole engine-to-voice map from the public list and the current clone voices,
     * and stores it in one write. Entries with a blank engine or id are skipped. Public voices are
     * put first, so a clone whose ttsId equals a public engine replaces that entry. Example:
     * public (engine "e1", id "p") then clone (ttsId "e1", id "c") leaves e1 → c as CLONE.
     */
    private suspend fun savePublicVoices(publicVoices: List<RemoteVoice>) {
        // 语音偏好同时保存公共音色和克隆音色，以 engine 为键。
        val voicePreferences = buildMap {
            publicVoices.forEach { voice ->
                if (voice.voiceEngine.isBlank() || voice.voiceId.isBlank()) return@forEach
                put(
                    voice.voiceEngine,
                    VoicePreferenceReference(
                        voiceId = voice.voiceId,
                        voiceType = VoicePreferenceType.PUBLIC,
                    ),
                )
            }
            // Clone voices are read from the current value of the service's flow. Clones that
            // arrive later are not in the map until the next call.
            ServiceLocator.getService(ValneTroService::class.java).cloneVoices.value.forEach { voice ->
                if (voice.ttsId.isBlank() || voice.voiceId.isBlank()) return@forEach
                put(
                    voice.ttsId,
                    VoicePreferenceReference(
                        voiceId = voice.voiceId,
                        voiceType = VoicePreferenceType.CLONE,
                    ),
                )
            }
        }
        ReaderPreference.setVoiceMap(voicePreferences)
    }

    /**
     * Stores the recent engines in list order, skipping null or blank ones, together with each
     * engine's added time. A missing addedAt counts as 0. For a duplicate engine the list keeps
     * both entries, but toMap keeps the later time: [(e1,5),(e1,9)] gives engines [e1,e1] and
     * {e1=9}.
     */
    private suspend fun saveRecentVoices(recentVoices: List<VoiceDetailDTO>) {
        ReaderPreference.setRecentEngineVoices(
            engines = recentVoices.mapNotNull { it.voiceEngine?.takeIf(String::isNotBlank) },
            createdTimestampsByEngine = recentVoices.mapNotNull { recentVoice ->
                val engine = recentVoice.voiceEngine?.ifBlank { null } ?: return@mapNotNull null
                engine to (recentVoice.addedAt ?: 0L)
            }.toMap(),
        )
    }

    /**
     * Selection colour that openPdf and openTxt apply on every open.
     */
    private fun getDefaultBackgroundColor(): Int =
        0x33007BFF

    val events2: SharedFlow<EncodingFallbackEvent> = this.events


    private val mutableFonts: MutableStateFlow<List<ReaderFont>> = MutableStateFlow(emptyList())

    private val lazyBackgroundMusicStore: Lazy<BackgroundMusicStore> = lazy {
        createBackgroundMusicStore()
    }

    /**
     * Opens or reuses a publication, chooses the engine and the start locator, and builds the
     * reader state. A null openConfig makes every derived value null, so nothing can be reused,
     * progress selection ends in "none" and no book id is rebound. Only a success replaces the
     * held reader; failures come back as a Try.Failure.
     */
    private suspend fun doOpen(
        uri: Uri,
        openConfig: OpenConfig?,
        pdfPassword: String?,
    ): Try<PublicationHolder, PublicationOpenException> {
        val secondaryLocatorSource = openConfig?.secondaryLocatorSource
        val initLocatorSource = openConfig?.initLocatorSource
        val bookId = openConfig?.bookId
        val bookFilePath = openConfig?.bookFilePath
        val onlineBookSource = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        val useProgressType = openConfig?.useProgressType
        val readSource = initLocatorSource?.javaClass?.simpleName
        val ttsSource = openConfig?.initTtsProgressLocatorSource?.javaClass?.simpleName
        val secondarySource = secondaryLocatorSource?.javaClass?.simpleName
        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: start uri=$uri bookId=$bookId bookFilePath=$bookFilePath progressType=$useProgressType readSource=$readSource ttsSource=$ttsSource secondarySource=$secondarySource"
        )

        // The online session's book id takes precedence over the one from the open config.
        val analyticsBookId: String? = onlineBookSource?.getBookIdOrEmpty() ?: bookId
        // Taken from the media controller's reader state only when that state is for the same book
        // id; a blank id or a different book gives null. The value is passed as the specifiedLang
        // argument to the language checks and to getPublicationFromUri.
        val cachedBookFilePath: String? = analyticsBookId?.takeIf { str -> str.isNotBlank() }?.let { str ->
            Reader.getMediaController()?.bookRepository?.observeReaderState()?.value?.takeIf { it.bookId == str }?.localFilePath
        }
        // Only online books supply a language here; for local books it is null.
        val bookLanguage: String? = onlineBookSource?.getMetadata()?.language

        val merged: Boolean
        val currentPub = this.activeReader?.publication
        // Reuse needs all four: a bookFilePath equal to the held one, a held publication, the same
        // uri, and the held publication matching the language inputs above. Reopening the same
        // file and uri with a bookLanguage that no longer matches fails the last test, so the book
        // is opened again from the uri.
        if (bookFilePath != null && bookFilePath == this.currentBookId && currentPub != null && this.currentUri == uri &&
            ReaderLanguageResolver.matchesConfiguration(currentPub, cachedBookFilePath, bookLanguage)) {
            val active = this.activeReader
            merged = active != null
        } else {
            merged = false
        }
        // On reuse the TTS session is left alone and nothing is read from storage.
        val publication = if (merged) {
            activeReader!!.publication
        } else {
            ReaderLogger.debug("ReaderRepository", "doOpen: publication cache miss, opening from uri")

            // Handle TTS session state before opening publication
            val activeTtsBookId = mediaService.activeBookId
            // sameBook needs a non-blank bookId equal to the id the TTS service is playing. A null
            // progress type is treated as GREATER_PROGRESS when deciding whether to keep the
            // session.
            val sameBook = bookId != null && bookId.isNotBlank() && bookId == activeTtsBookId
            val activeSessionPublication = mediaService.session.value?.publication
            val ttsSessionActive = mediaService.session.value != null
            // The running session survives only if shouldUseActiveSession agrees and the session's
            // publication matches the same language inputs. In every other case TTS is stopped
            // before the new publication opens.
            if (shouldUseActiveSession(useProgressType ?: ProgressType.GREATER_PROGRESS, ttsSessionActive, sameBook) &&
                activeSessionPublication != null &&
                ReaderLanguageResolver.matchesConfiguration(
                    activeSessionPublication,
                    cachedBookFilePath,
                    bookLanguage,
                )
            ) {
                ReaderLogger.debug(
                    "ReaderRepository",
                    "doOpen: preserving active TTS session progressType=$useProgressType bookId=$bookId activeTtsBookId=$activeTtsBookId"
                )
            } else {
                mediaService.stop()
            }

            // On failure doOpen returns at once. The held reader, uri and path still name the
            // previous book, and the TTS stop above is not undone.
            when (val opened = getPublicationFromUri(uri, cachedBookFilePath, bookLanguage, pdfPassword)) {
                is Try.Success -> opened.value
                is Try.Failure -> {
                    ReaderLogger.error("ReaderRepository", "doOpen: publication open failed error=${opened.value}")
                    return Try.failure(opened.value)
                }
            }
        }

        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: publication ready cacheHit=$merged readingOrderSize=${publication.readingOrder.size}"
        )
        OpenPerfTracker.markStage(
            "publication_ready",
            "cacheHit=$merged readingOrderSize=${publication.readingOrder.size}"
        )

        // Resolve the TTS-side locator from the init source and the active TTS session
        val initTtsLocator = openConfig?.initTtsProgressLocatorSource?.toLocator(publication)
            ?: Locator(Url("")!!, MediaType.BINARY)
        // The TTS-side input is the persisted locator from the init source or, without one, a
        // fallback locator given no locations, whose missing totalProgression counts as 0.0 below.
        // resolveActiveLocator weighs it against the live utterance locator, which exists only
        // when the session navigator is text-aware.
        val ttsNavigator = mediaService.session.value?.navigator as? TextAwareMediaNavigator<*, *, *>
        val ttsSessionLocator2 = ttsNavigator?.location?.value?.utteranceLocator
        val activeLocator = resolveActiveLocator(
            persistedLocator = initTtsLocator,
            isOnlineBook = onlineBookSource != null,
            openingBookId = bookId,
            activeTtsBookId = mediaService.activeBookId,
            activeTtsLocator = ttsSessionLocator2,
        )

        val isEpub = publication.conformsTo(Publication.Profile.EPUB)
        val isTxt = publication.conformsTo(Publication.Profile.TXT)
        val isLcpProtected = publication.isProtected
        // Examples: an unprotected EPUB with forceNativeEngine unset takes whatever EngineSelector
        // returns; the same EPUB with forceNativeEngine true is NATIVE. A PDF always gets READIUM
        // here and is routed by its profile below.
        val currentEngine = when {
            // forceNativeEngine is honoured only for unprotected EPUB or TXT publications.
            // Protected ones always go to READIUM.
            openConfig?.forceNativeEngine == true && (isEpub || isTxt) && !isLcpProtected -> EngineId.NATIVE
            isEpub || isTxt -> if (isLcpProtected) EngineId.READIUM else EngineSelector.getEngine(app)
            else -> EngineId.READIUM
        }
        // targetLocatorResult, readLocator and progressSelected only feed the log line below.
        // targetLocator is where the opener starts, and it stays null when no branch sets it.
        var targetLocatorResult = "not_applicable"
        var targetLocator: Locator? = null
        var readLocator: Locator? = null
        var progressSelected = "tts"

        // A secondary source wins outright; otherwise the progress strategy decides
        // between the TTS locator and the reading locator.
        if (secondaryLocatorSource != null) {
            targetLocator = secondaryLocatorSource.toLocator(publication)
            progressSelected = "secondary"
        } else if (useProgressType == ProgressType.FORCE_TTS) {
            // FORCE_TTS starts at whatever resolveActiveLocator returned and ignores the reading
            // locator.
            targetLocator = activeLocator
        } else if (useProgressType == ProgressType.GREATER_PROGRESS) {
            readLocator = initLocatorSource?.toLocator(publication)
            // The native comparison runs only when a reading locator exists. Without one, even the
            // native engine falls through to the progression comparison.
            if (currentEngine == EngineId.NATIVE && readLocator != null) {
                // Native engine: use location order comparison
                val locationOrder = NativeLocationComparator.compare(readLocator, activeLocator, publication)
                targetLocatorResult = "native:$locationOrder"
                // When the comparator returns BEFORE for the reading locator against the TTS one,
                // a copy of the TTS locator is used. Any other order, including equality, keeps
                // the reading locator.
                targetLocator = if (locationOrder == NativeLocationOrder.BEFORE) {
                    activeLocator.copy()
                } else {
                    progressSelected = "read"
                    readLocator
                }
            } else {
                // Other engines: use totalProgression comparison
                val readTotalProgression = readLocator?.locations?.totalProgression ?: 0.0
                val activeTotalProgression = activeLocator.locations.totalProgression ?: 0.0
                targetLocatorResult = "total:read=$readTotalProgression,tts=$activeTotalProgression"
                // Ties go to the reading locator. Example: read 0.40 and TTS 0.55 pick TTS; read
                // 0.40 and TTS 0.40 pick read. With no reading locator the read side is 0.0, so
                // any TTS progression above 0 wins; otherwise targetLocator ends up null.
                targetLocator = if (activeTotalProgression > readTotalProgression) {
                    activeLocator.copy()
                } else {
                    progressSelected = "read"
                    readLocator
                }
            }
        } else {
            // Any other progress type, or none at all, opens with no target locator.
            progressSelected = "none"
        }
        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: progress selected=$progressSelected strategy=$useProgressType comparison=$targetLocatorResult read=${readLocator.describeLocator()} tts=${activeLocator.describeLocator()} target=${targetLocator.describeLocator()}"
        )
        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: engine selected=$currentEngine isEpub=$isEpub isTxt=$isTxt isLcpProtected=$isLcpProtected"
        )
        OpenPerfTracker.setEngineName(currentEngine.name)

        // Used only by the perf log: a null path, or any throw while reading the length, gives -1.
        val fileSize = try { bookFilePath?.let { java.io.File(it).length() } ?: -1L } catch (_: Throwable) { -1L }
        OpenPerfTracker.markStage("engine_selected", "isEpub=$isEpub isTxt=$isTxt isLcp=$isLcpProtected fileSize=$fileSize")

        // PDF is checked first, so a PDF never reaches the native or EPUB branches. The TXT opener
        // gets empty strings for a null path or id; the EPUB and native openers receive the nulls
        // as they are.
        val result: Try<PublicationHolder, PublicationOpenException> = when {
            publication.conformsTo(Publication.Profile.PDF) -> {
                openPdf(publication, targetLocator, bookId.orEmpty(), pdfPassword)
            }
            // Only here is the native engine used. The format is EPUB for EPUB publications
            // and TXT otherwise.
            currentEngine == EngineId.NATIVE && (isEpub || isTxt) -> {
                openNative(publication, targetLocator, bookFilePath, bookId, if (isEpub) BookFormat.EPUB else BookFormat.TXT, onlineBookSource)
            }
            isEpub -> {
                openEpub(publication, targetLocator, bookFilePath, bookId)
            }
            isTxt -> {
                openTxt(publication, targetLocator, bookFilePath.orEmpty(), bookId.orEmpty())
            }
            else -> {
                // This is reached only for publications that are neither EPUB, TXT nor PDF.
                Try.failure(PublicationOpenException.ReadiumOpenError(DebugError("No navigator supports this publication.")))
            }
        }

        when (result) {
            is Try.Success -> {
                // The holder and the uri and path that key it are replaced only on success, so a
                // failed open leaves them naming the same book. The note provider is injected
                // afterwards so it attaches to the new reader.
                activeReader = result.value
                currentUri = uri
                currentBookId = bookFilePath
                injectNoteProvider()
                OpenPerfTracker.markStage("reader_init_data_ready", "type=${result.value.javaClass.simpleName}")
                ReaderLogger.info(
                    "ReaderRepository",
                    "doOpen: success engine=$currentEngine readerType=${result.value.javaClass.simpleName} target=${targetLocator.describeLocator()}"
                )
            }
            is Try.Failure -> {
                ReaderLogger.error("ReaderRepository", "doOpen: failed engine=$currentEngine error=${result.value}")
            }
        }
        ReaderLogger.debug("ReaderRepository", "doOpen: active tts locator=${activeLocator.toJSON()}")
        // When no TTS session is running, the service is pointed at the opening book id, passed as
        // both arguments. This happens whether or not the open succeeded.
        if (bookId != null && mediaService.session.value == null) mediaService.rebindActiveBookId(bookId, bookId)

        return result
    }
    /**
     * A single lock that syncPendingGuestVoicePreferences holds for its whole run. A second sync
     * waits, then reads pending lists that the first one has already cleared.
     */
    private val favoriteVoiceMutex = Mutex()
    private val favoriteVoiceOperationVersions = mutableMapOf<String, Long>()
    private val favoriteVoiceLock = Any()
    private val lazyMusicController = lazy { createBackgroundMusicController() }
    /** 仅当该音色的操作版本仍是最新时，才回滚收藏状态。
     */
    private suspend fun applyFavoriteOperation(
        voiceId: String,
        operationVersion: Long,
        attemptedFavorite: Boolean,
        previousAddedAt: Long,
    ) {
        val shouldPersist = synchronized(lock) {
            versions[voiceId] == operationVersion
        }
        if (shouldPersist) {
            // The rollback writes the opposite of the attempted state, with the added time read
            // before the optimistic write, so the voice's earlier record comes back.
            ReaderPreference.saveFavoriteVoice(voiceId, !attemptedFavorite, previousAddedAt)
        }
    }

    /**
     * Null until Reader has a Retrofit client. Each call builds a fresh data source, as the other
     * create helpers below also do.
     */
    private fun createApiDataSource(): ApiDataSource? {
        return Reader.retrofitClient?.let { ApiDataSource(it) }
    }

    /** 会员登录时，逐批上报待同步的最近音色及收藏增删，成功后再更新本地记录。
     */
    private suspend fun syncPendingGuestVoicePreferences(dataSource: VoiceApiDataSource) {
        favoriteVoiceMutex.withLock {
            val readerDependencies = Reader.getMediaController()
            val reportIntervalUseCase = readerDependencies?.readingIntervalRepository
            // A guest login or a missing controller returns here without touching the queues, so
            // every pending batch waits for a later sync.
            if (reportIntervalUseCase?.isMemberLogin() != true) return

            // Each batch is sent, and cleared by its owner key, on its own. A failed batch is
            // logged and stays queued, and the later batches are still tried.
            ReaderPreference.getPendingRecentVoiceBatches().forEach { batch ->
                val request = VoicePreferenceRequest(
                    voices = batch.items.map {
                        VoicePreferenceItem(
                            voiceId = it.voiceId,
                            voiceType = it.voiceType,
                            addedAt = it.addedAt,
                        )
                    },
                )
                when (val result = dataSource.reportRecentVoice(request)) {
                    is Result.Success -> ReaderPreference.clearPendingRecentVoices(
                        ownerKey = batch.ownerKey,
                        voices = batch.items,
                    )

                    else -> ReaderLogger.warn(
                        "ReaderRepository",
                        "sync pending recent voices failed: $result",
                    )
                }
            }

            // Favourites are split. All additions in a batch go in one request, then each removal
            // is its own request. Example: a batch with +a, +b, −c sends add[a,b] and remove(c);
            // if only the removal fails, a and b are cleared and c stays pending.
            ReaderPreference.getPendingFavoriteVoiceBatches().forEach { batch ->
                val addRequests = batch.items
                    .filter { it.isFavorite }
                    .takeIf(List<PendingFavoriteVoiceOperation>::isNotEmpty)
                    ?.map {
                        VoicePreferenceItem(
                            voiceId = it.voiceId,
                            voiceType = it.voiceType,
                            addedAt = it.updatedAt,
                        )
                    }
                if (!addRequests.isNullOrEmpty()) {
                    when (val result = dataSource.addFavoriteVoice(VoicePreferenceRequest(addRequests))) {
                        is Result.Success -> ReaderPreference.clearPendingFavoriteVoiceOperations(
                            ownerKey = batch.ownerKey,
                            operations = batch.items.filter(PendingFavoriteVoiceOperation::isFavorite),
                        )

                        else -> ReaderLogger.warn(
                            "ReaderRepository",
                            "sync pending favorite additions failed: $result",
                        )
                    }
                }

                batch.items.filterNot(PendingFavoriteVoiceOperation::isFavorite).forEach { item ->
                    when (
                        val result = dataSource.removeFavoriteVoice(
                            voiceType = item.voiceType,
                            voiceId = item.voiceId,
                        )
                    ) {
                        is Result.Success -> ReaderPreference.clearPendingFavoriteVoiceOperations(
                            ownerKey = batch.ownerKey,
                            operations = listOf(item),
                        )

                        else -> ReaderLogger.warn(
                            "ReaderRepository",
                            "sync pending favorite removal failed: voiceType=${item.voiceType}, voiceId=${item.voiceId}, result=$result",
                        )
                    }
                }
            }

            // Called after every batch has been tried, failed ones included.
            ReaderPreference.clearGuestMigrationIfComplete()
        }
    }

    /**
     * A second provider instance, separate from fontsProvider. systemFonts reads it during
     * initialisation.
     */
    private val fontProvider: FontProvider by lazy { createFontProvider() }

    private val _fonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    val fonts2: StateFlow<List<ReaderFont>> = _fonts.asStateFlow()

    val backgroundMusicStore = lazy { createBackgroundMusicStore() }

    /**
     * Resolves through activeReader at call time. After a new open the same provider resolves CFIs
     * against the new publication, and it yields null while no reader is held.
     */
    private val noteProvider: HighlightRepository.LocatorProvider get() = cfiLocatorResolver

    private fun createFontProvider(): FontProvider {
        return DefaultFontProvider()
    }

    /**
     * Builds a detailed one-line description that also includes the chapter index, character
     * offsets, package path and partial CFI kept in otherLocations; absent keys print as null. The
     * open logs in doOpen call the shorter receiver-style describeLocator at the end of the file
     * instead.
     */
    private fun describeLocator(locator: Locator?): String {
        if (locator == null) return "null"
        val readerLocation = locator.locations
        val otherLocations = readerLocation.otherLocations
        val href = locator.href
        val position = readerLocation.position
        val progression = readerLocation.progression
        val totalProgression = readerLocation.totalProgression
        val startChapterIndex = otherLocations["chapterIndex"]
        val startCharOffset = otherLocations["charOffsetInChapter"]
        val endCharOffset = otherLocations["charEndOffsetInChapter"]
        val packagePath = otherLocations["packagePath"]
        val partialCfi = otherLocations["partialCfi"]
        return buildString {
            append("{")
            append("href=").append(href)
            append(",position=").append(position)
            append(",progression=").append(progression)
            append(",totalProgression=").append(totalProgression)
            append(",chapterIndex=").append(startChapterIndex)
            append(",charStart=").append(startCharOffset)
            append(",charEnd=").append(endCharOffset)
            append(",packagePath=").append(packagePath)
            append(",partialCfi=").append(partialCfi)
            append("}")
        }
    }

    /** Page colour of the current theme (day or night). */
    private fun themeBackgroundColor(): Int =
        ResourcesCompat.getColor(BaseApp.getInstance().resources, ReaderPreference.getColorModeSync(Reader.nightModeState.value).colorRes, null)

    /** Text colour of the current theme (day or night). */
    private fun themeTextColor(): Int = getDefaultTextColor()

    /**
     * Reads the colour mode for the current night-mode state synchronously on each call and
     * resolves its text colour. openTxt and openEpub both use it, so text colour follows the theme
     * in force at open time.
     */
    private fun getDefaultTextColor(): Int {
        val colorMode = ReaderPreference.getColorModeSync(Reader.nightModeState.value)
        ReaderLogger.debug("ReaderRepository", "getDefaultTextColor colorMode=${colorMode}")
        return ResourcesCompat.getColor(BaseApp.getInstance().resources, colorMode.textColorRes, null)

    }

    /**
     * Null when Reader has no network controller. The public voice calls then return an error
     * result instead of throwing.
     */
    private fun createVoiceApiDataSource(): VoiceApiDataSource? {
        val networkController = Reader.getNetworkController()
        return networkController?.let { VoiceApiDataSource(it) }
    }

    private fun createEpubConvertDataSource(): EpubConvertDataSource? {
        val networkController = Reader.getNetworkController()
        return networkController?.let { EpubConvertDataSource(it) }
    }

    /**
     * Turns a Uri into an opened, readable Publication, mapping each stage to its own
     * PublicationOpenException. Retrieval failures become ReadiumSourceError, asset and opener
     * failures become DomainOpenError, restriction becomes ReadiumFetchError and an empty reading
     * order becomes ReadiumOpenError. Both language arguments reach applyReadingLanguage while the
     * publication is being built.
     */
    private suspend fun getPublicationFromUri(
        uri: Uri,
        specifiedLang: String?,
        sourceLanguage: String?,
        pdfPassword: String?
    ): Try<Publication, PublicationOpenException> {
        val retrieve_result = publicationRetriever.retrieve(uri)
        val retrieved = when (retrieve_result) {
            is Try.Success -> retrieve_result.value
            is Try.Failure -> {
                val unwrapped_retrieve_error = retrieve_result.value
                logError("retrieveFromStorage", unwrapped_retrieve_error)
                return Try.failure(
                    PublicationOpenException.ReadiumSourceError(
                        unwrapped_retrieve_error
                    )
                )
            }
        }
        // Set only when the retriever already prepared a streaming-compatible asset
        val compatAsset: Asset? = retrieved.preparedAsset
        // Without a prepared asset, the temp file is opened through the asset retriever using the
        // format the retriever already reported.
        val asset: Asset = compatAsset ?: run {
            val assetRetriever = appBridge.assetRetriever
            val url = retrieved.tempFile.toUrl()
            when (val asset_result = assetRetriever.retrieve(url, retrieved.format)) {
                is Try.Success -> asset_result.value
                is Try.Failure -> {
                    val unwrapped_error = asset_result.value
                    logError("assetRetriever.retrieve", unwrapped_error)
                    return Try.failure(
                        PublicationOpenException.DomainOpenError(
                            ReaderDomainError.fromAssetError(
                                unwrapped_error
                            )
                        )
                    )
                }
            }
        }
        if (compatAsset != null) {
            ReaderLogger.warn("ReaderRepository", "使用重复 ZIP entry EPUB 的流式兼容 Asset")
        }
        // The password goes in as credentials and user interaction is allowed. onCreatePublication
        // runs on the builder, so the languages are set before the Publication object exists.
        val open_result = appBridge.publicationOpener.open(
            asset,
            pdfPassword,
            true,
            onCreatePublication = {
                applyReadingLanguage(specifiedLang, sourceLanguage, this)
            }
        )
        val publication = when (open_result) {
            is Try.Success -> open_result.value
            is Try.Failure -> {
                val unwrapped_open_error = open_result.value
                logError("publicationOpener.open", unwrapped_open_error)
                // Only the prepared asset is closed here; an asset opened from the temp file is
                // not closed on this path.
                compatAsset?.close()
                return Try.failure(
                    PublicationOpenException.DomainOpenError(
                        ReaderDomainError.fromOpenError(
                            unwrapped_open_error
                        )
                    )
                )
            }
        }
        // Checked after opening. A restricted publication is closed before returning, and its own
        // protection error is reported when it has one.
        if (publication.isRestricted) {
            val err = publication.protectionError ?: DebugError("Publication is restricted.")
            publication.close()
            return Try.failure(PublicationOpenException.ReadiumFetchError(err))
        }

        // readingOrder 空校验
        ReaderLogger.debug("ReaderRepository", "publication.readingOrder.size:${publication.readingOrder.size}")
        // A publication with nothing to read is closed and rejected, so every opener receives at
        // least one reading-order item.
        if (publication.readingOrder.isEmpty()) {
            publication.close()
            return Try.failure(
                PublicationOpenException.ReadiumOpenError(
                    DebugError("reading order is empty")
                )
            )
        } else {
            return Try.success(publication)
        }
    }

    private fun applyReadingLanguage(
        specifiedLang: String?,
        sourceLanguage: String?,
        builder: Publication.Builder
    ) {
        ReaderLanguageResolver.applyLanguages(builder, specifiedLang, sourceLanguage)
    }

    private fun createRagBuildDataSource(): RagBuildDataSource? {
        val networkController = Reader.getNetworkController()
        return networkController?.let { RagBuildDataSource(it) }
    }

    /**
     * Builds a file Uri from the reader state's bookCover path, held in a local named bookId, for
     * the TTS cover metadata. It is null when there is no controller, state or cover.
     */
    private fun getCurrentFileUri(): Uri? {
        val bookRepo = Reader.getMediaController()?.bookRepository
        val bookId = bookRepo?.observeReaderState()?.value?.bookCover
        return bookId?.let { Uri.fromFile(File(it)) }
    }

    /**
     * Title from the media controller's reader state, or null. It is read fresh on each
     * getTtsInitData call, so it describes whatever book that state holds at that moment.
     */
    private fun getCurrentBookTitle(): String? {
        val bookRepo = Reader.getMediaController()?.bookRepository
        bookRepo?.observeReaderState()?.value?.title?.let { return it }
        return null
    }

    /**
     * Builds the TTS data a reader state needs: system-TTS, remote-engine and offline-engine
     * navigator factories for the publication, plus the "tts_preference" manager. If any factory
     * comes back null the whole result is null, so a reader opens with no TTS rather than part of
     * it. A null book id falls back to the book repository's id.
     */
    private suspend fun getTtsInitData(publication: Publication, bookId: String?): TtsInitData? {
        val dataStore = app.navigatorPreferencesDataStore
        val preferencesManagerFactory: PreferencesManagerFactory<AndroidTtsPreferences> =
            AndroidTtsPreferencesManagerFactory(dataStore)
        val preferencesManager = preferencesManagerFactory.createPreferenceManager("tts_preference")
        val fileUri = getCurrentFileUri()
        val title = getCurrentBookTitle()
        val hasContentService = publication.findService(ContentService::class) != null
        val readingOrderSize = publication.readingOrder.size
        ReaderLogger.debug("ReaderRepository", "getTtsInitData start: title=$title, readingOrderSize=$readingOrderSize, hasContentService=$hasContentService, conformsToEpub=${publication.conformsTo(Publication.Profile.EPUB)}, conformsToPdf=${publication.conformsTo(Publication.Profile.PDF)}, conformsToTxt=${publication.conformsTo(Publication.Profile.TXT)}")
        // Only logged. The factories are still attempted, and the log records that they are
        // expected to be null without a content service.
        if (!hasContentService) {
            ReaderLogger.warn("ReaderRepository", "getTtsInitData abort: publication has no ContentService, TTS navigator factory will return null")
        }
        val initPlayerData = DefaultMediaMetadataProvider(
            title = title,
            cover = fileUri
        )
        val localTtsFactory = TtsNavigatorFactory(
            BaseApp.getInstance(),
            publication,
            metadataProvider = initPlayerData
        )
        if (localTtsFactory == null) {
            ReaderLogger.error("ReaderRepository", "getTtsInitData abort: local TtsNavigatorFactory is null, hasContentService=$hasContentService")
            return null
        }
        // Playback backend for the remote engine, chosen from Reader's flag at open time.
        val speakerEngine = if (Reader.isExoPlayerEnabled()) {
            SpeakerEngine.EXO_PLAYER
        } else {
            SpeakerEngine.MEDIA_PLAYER
        }
        val remoteTtsFactory = TtsNavigatorFactory(
            BaseApp.getInstance(),
            publication,
            RemoteTtsEngineProvider(
                context = BaseApp.getInstance(),
                userId = Reader.userId,
                deviceId = Reader.deviceId,
                hostProvider = Reader.ttsHost(),
                portProvider = Reader.ttsPort(),
                speakerEngine = speakerEngine
            ),
            metadataProvider = DefaultMediaMetadataProvider(
                title = title,
                cover = fileUri
            )
        )
        if (remoteTtsFactory == null) {
            ReaderLogger.error("ReaderRepository", "getTtsInitData abort: remote TtsNavigatorFactory is null, hasContentService=$hasContentService, speakerEngine=$speakerEngine")
            return null
        }
        // The offline provider takes lambdas, so the catalog and configuration are read when the
        // engine asks for them, not while the factory is built.
        val offlineTtsFactory = TtsNavigatorFactory(
            BaseApp.getInstance(),
            publication,
            OfflineTtsEngineProvider(
                context = BaseApp.getInstance(),
                catalogProvider = { offlineNavigatorFactory() },
                configurationProvider = { getOfflineTtsEngineProvider() }
            ),
            metadataProvider = DefaultMediaMetadataProvider(
                title = title,
                cover = fileUri
            )
        )
        if (offlineTtsFactory == null) {
            ReaderLogger.error("ReaderRepository", "getTtsInitData abort: offline TtsNavigatorFactory is null")
            return null
        }
        ReaderLogger.debug("ReaderRepository", "getTtsInitData success: created local, remote and offline TTS navigator factories, speakerEngine=$speakerEngine")
        val resolvedBookId = bookId ?: Reader.getMediaController()?.bookRepository?.getBookId()
        val preferences = TtsInitData(
            mediaServiceFacade = mediaService,
            androidTtsNavigatorFactory = localTtsFactory,
            remoteTtsNavigatorFactory = remoteTtsFactory,
            preferencesManager = preferencesManager,
            title = title,
            bookId = resolvedBookId
        )
        // The offline factory is set as a property after construction, not passed to the
        // constructor.
        preferences.offlineNavigatorFactory = offlineTtsFactory
        return preferences
    }

    /**
     * The model from the cached catalog, or null when there is no offline repository or cached
     * catalog.
     */
    private suspend fun offlineNavigatorFactory(): OfflineModelDownloadDTO? {
        val snapshot = Reader.offlineTtsRepository?.readCachedCatalog()
        return snapshot?.model

    }

    private fun getOfflineTtsEngineProvider(): OfflineTtsConfiguration {
        val app = BaseApp.getInstance()
        return OfflineTtsConfigStore.load(app)
    }

    /**
     * Points the highlight repository at noteProvider. doOpen calls this after every successful
     * open.
     */
    private fun injectNoteProvider() {
        ReaderLogger.debug("ReaderViewModel", "injectNoteProvider")
        Reader.getMediaController()?.highlightRepository?.setLocatorProvider(noteProvider)
    }
    private var currentSession: PublicationHolder? = null
    private var currentBookUri: Uri? = null
    private val environment = ReaderEnvironment(app)
    private val systemFonts: StateFlow<List<ReaderFont>> = MutableStateFlow(fontProvider.getFonts()).asStateFlow()
    private val _importedFonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    private val importedFonts: StateFlow<List<ReaderFont>> = _importedFonts.asStateFlow()
    private val favoriteMutex = Mutex()
    private val favoriteMutexes = mutableMapOf<String, Mutex>()
    private val favoriteVersions = mutableMapOf<String, Long>()
    private val favoriteLock = Any()
    /**
     * Configures the native engine's static host with a new local book provider, the shared
     * EpubImageProvider and the encoding callback, then sets up its CSS pipeline. openNative calls
     * this at the start of every native open.
     */
    private fun installNativeEngineHost() {
        ReaderLogger.debug("NativeBoot", "installNativeEngineHost: begin")

        // Registers the local book stream, the image provider and the TXT encoding fallback with the native engine.
        val localBook = LocalBookProvider()
        LegadoEngineHost.configure(
            localBookStreamProvider = localBook,
            bookImageProvider = EpubImageProvider,
            txtEncodingFallbackCallback = { bookUrl, bestGuess, confidence ->
                onTxtEncodingGuess(bookUrl, bestGuess, confidence)
            },
        )
        LegadoEngineHost.configureCssPipeline()

        ReaderLogger.debug("NativeBoot", "installNativeEngineHost: done, LegadoEngineHost.localBookStream + imageProvider + txtEncodingFallbackCallback + cssOverridePipeline installed")
    }

    /**
     * Forwards the engine's encoding guess to events. With no collector the event is lost, and
     * while an earlier event is still unconsumed this one is dropped.
     */
    private fun onTxtEncodingGuess(bookUrl: String, bestGuess: String, confidence: Int) {
        ReaderLogger.debug("NativeBoot", "txtEncodingFallbackCallback: bookUrl=$bookUrl bestGuess=$bestGuess confidence=$confidence")
        _events.tryEmit(EncodingFallbackEvent(bookUrl, bestGuess, confidence))
    }

    private fun logError(stage: String, error: Error) {
        ReaderLogger.error("ReaderRepository", "$stage failed:\n${error.toDebugDescription()}")
    }

    /**
     * Builds an EPUB reader state on the Readium EPUB navigator. Like openTxt, it applies the font
     * saved for the book's language or clears fontFamily. Here, though, background and text colour
     * are both reset to the current theme on every open. A null path is passed as an empty string
     * to language resolution.
     */
    private suspend fun openEpub(
        publication: Publication,
        initialLocator: Locator?,
        bookFilePath: String?,
        bookId: String?
    ): Try<EpubReaderState, PublicationOpenException> {
        val factory: PreferencesManagerFactory<EpubPreferences> =
            EpubPreferencesManagerFactory(app.navigatorPreferencesDataStore)
        val preference = factory.createPreferenceManager("user_setting_preference_epub")

        val fontKey = publication.resolveLanguage(bookFilePath.orEmpty())
        val savedFontName = fontKey?.let { ReaderPreference.getFontPreference(it) }
        ReaderLogger.debug("ReaderRepository", "savedFontName $savedFontName")
        if (savedFontName != null) {
            val newPreferences = preference.preferences.value.copy(
                backgroundColor = Color(themeBackgroundColor()),
                textColor = Color(themeTextColor()),
                fontFamily = FontFamily(savedFontName)
            )
            preference.setPreferences(newPreferences)
        } else {
            val newPreferences = preference.preferences.value.copy(
                fontFamily = null,
                backgroundColor = Color(themeBackgroundColor()),
                textColor = Color(themeTextColor())
            )
            preference.setPreferences(newPreferences)
        }

        val navigatorFactory = EpubNavigatorFactory(publication)
        val voiceState = getTtsInitData(publication, bookId)

        return Try.success(
            EpubReaderState(publication, initialLocator, preference, navigatorFactory, voiceState, mediaService)
        )
    }

    /** A favourite counts only with a voice id; its key is that id. */
    private fun isFavoriteVoiceValid(dto: VoiceDetailDTO): Boolean = dto.voiceId.isNotBlank()
    private fun favoriteVoiceKey(dto: VoiceDetailDTO): String = dto.voiceId

    /**
     * Selects the favourite voice ids in the voice service, dropping blank ids and merging
     * duplicates through the set. It then stores the favourite engines with their added times. As
     * in saveRecentVoices, a missing addedAt becomes 0 and a repeated engine keeps its last time.
     */
    private suspend fun saveFavoriteVoices(favoriteVoices: List<VoiceDetailDTO>) {
        val keys = favoriteVoices.asSequence()
            .filter { isFavoriteVoiceValid(it) }
            .map { favoriteVoiceKey(it) }
            .toSet()
        ServiceLocator.getService(ValneTroService::class.java).selectVoices(keys)

        val voiceEngines = favoriteVoices.mapNotNull { dto ->
            dto.voiceEngine?.takeUnless { it.isBlank() }
        }

        val voiceAddedAtMap = favoriteVoices.mapNotNull { dto ->
            dto.voiceEngine?.takeUnless { it.isBlank() }?.let { it to (dto.addedAt ?: 0L) }
        }.toMap()

        ReaderPreference.saveFavoriteVoiceEngines(voiceEngines, voiceAddedAtMap)
    }

    /**
     * Builds the native-engine reader state and always returns success. A blank or missing path is
     * only logged, and TTS data may be null. The online chapter source exists only for online
     * books; its key is the first non-null of bookId, the publication identifier and the path.
     */
    private suspend fun openNative(
        publication: Publication,
        initialLocator: Locator?,
        bookFilePath: String?,
        bookId: String?,
        bookFormat: BookFormat,
        onlineBookSource: OnlineBookSource?,
    ): Try<OnlineReadingSource, PublicationOpenException> {
        ReaderLogger.debug("ReaderRepository", "openNative bookFormat=$bookFormat path=$bookFilePath")
        installNativeEngineHost()
        val exists = bookFilePath?.let { File(it).exists() } ?: false
        val size = bookFilePath?.let { runCatching { File(it).length() }.getOrDefault(-1L) } ?: -1L
        val initLocatorHref = initialLocator?.href
        ReaderLogger.debug("NativeBoot", "openNative bookFormat=$bookFormat path=$bookFilePath exists=$exists size=$size initLocator=$initLocatorHref")
        if (bookFilePath.isNullOrBlank()) {
            ReaderLogger.warn("NativeBoot", "openNative bookFilePath is null/blank — NativeNavigatorFragment will skip initReadBook silently")
        } else if (!exists) {
            ReaderLogger.warn("NativeBoot", "openNative bookFilePath does NOT exist on disk: $bookFilePath")
        }

        val voiceState = getTtsInitData(publication, bookId)

        val resolvedBookId = bookId ?: publication.metadata.identifier ?: bookFilePath.orEmpty()
        val nativeOnlineChapterSource = onlineBookSource?.let { src ->
            NativeOnlineChapterSource(resolvedBookId, src)
        }

        return Try.success(
            OnlineReadingSource(
                publication,
                initialLocator,
                voiceState,
                mediaService,
                bookFormat,
                bookFilePath = bookFilePath,
                onlineChapterSource = nativeOnlineChapterSource,
            )
        )
    }

    /**
     * Starts a RAG build. Without a network controller it returns an error result rather than
     * throwing.
     */
    suspend fun ragBuild(bookId: String): com.solviria.app.core.model.Result<Any> {
        return createRagBuildDataSource()?.startBuild(bookId)
            ?: com.solviria.app.core.model.Result.Error(Exception("ragBuildDataSource is null"))
    }

    suspend fun getRemoteVoices(): List<RemoteVoice> = ReaderPreference.getRemoteVoiceList()
    /**
     * A direct server call with no local write and no versioning; updateVoiceFavorite adds both
     * around it.
     */
    suspend fun removeFavoriteVoice(
        voiceType: VoicePreferenceType,
        voiceId: String
    ): Result<Any> {
        val dataSource = createVoiceApiDataSource()
            ?: return Result.Error(Exception("voice api data source is null"))
        return dataSource.removeFavoriteVoice(
            voiceType = voiceType,
            voiceId = voiceId
        )
            ?: Result.Error(Exception("voice api data source is null"))
    }

    suspend fun reportRecentVoice(
        request: VoicePreferenceRequest
    ): Result<Any> {
        val dataSource = createVoiceApiDataSource()
            ?: return Result.Error(Exception("voice api data source is null"))
        return dataSource.reportRecentVoice(request)
            ?: Result.Error(Exception("voice api data source is null"))
    }

    /**
     * 检查并清理阅读器初始化数据
     * 如果当前缓存的目标 filePath 与输入 filePath 一致，则清理相关字段数据及媒体服务
     *
     * @param filePath 要匹配的 filePath
     */
    fun checkAndClearReaderInitData(filePath: String) {
        ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: start, filePath=$filePath")
        // currentBookId holds the last opened file path, so this is a path comparison. A different
        // path leaves the held reader and TTS untouched.
        val cachedBookFilePath = currentBookId

        if (cachedBookFilePath != null) {
            ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: cachedBookFilePath=$cachedBookFilePath, filePath=$filePath")
            if (cachedBookFilePath == filePath) {
                ReaderLogger.info("ReaderRepository", "checkAndClearReaderInitData: matched filePath, clearing cached data.")
                // 清理媒体服务
                mediaService.stop()
                // Clearing all three makes the next doOpen reopen from the uri, and makes
                // isPublicationMissing return true.
                currentUri = null
                currentBookId = null
                activeReader = null
            } else {
                ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: filePath not match, skip clearing.")
            }
        } else {
            ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: cachedBookFilePath is null, nothing to clear.")
        }
        ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: end")
    }

    suspend fun convertToEpub(bookId: String): Result<Any> {
        val dataSource = createEpubConvertDataSource()
            ?: return Result.Error(Exception("convert data source is null"))
        return dataSource.convertToEpub(bookId)
            ?: Result.Error(Exception("convert data source is null"))
    }

    /**
     * Opens a publication from a Uri without the reader's extra steps: no language setup, no
     * password, and no rejection of restricted or empty publications. On failure it closes only
     * the prepared asset; on success the open publication goes to the caller.
     */
    suspend fun resolvePublication(
        uri: Uri
    ): Try<Publication, org.readium.r2.shared.util.Error> {
        val retrieverResult = publicationRetriever.retrieve(uri)

        val opening = when (val result = retrieverResult) {
            is Try.Failure -> {
                return Try.failure(PublicationOpenException.ReadiumSourceError(result.value))
            }
            is Try.Success -> result.value
        }

        val openAsset = opening.preparedAsset
            ?: run {
                val assetResult = appBridge.assetRetriever.retrieve(
                    opening.tempFile.toUrl(),
                    opening.format
                )

                when (assetResult) {
                    is Try.Failure -> {
                        return Try.failure(
                            PublicationOpenException.DomainOpenError(
                                ReaderDomainError.from(assetResult.value)
                            )
                        )
                    }
                    is Try.Success -> assetResult.value
                }
            }

        // 使用Readium API解析
        val publicationResult = appBridge.publicationOpener.open(
            asset = openAsset,
            allowUserInteraction = true,
        )

        if (publicationResult is Try.Failure) {
            // 资源清理：如果发布对象创建失败，关闭资源
            opening.preparedAsset?.close()
        }
        return publicationResult
    }

    suspend fun downloadEpub(
        bookId: String,
        uri: Uri,
        downloadUrl: String,
        onProgress: (Int) -> Unit
    ): Result<Uri> {
        val dataSource = createEpubConvertDataSource()
            ?: return Result.Error(Exception("convert data source is null"))
        return dataSource.downloadEpub(bookId, uri, downloadUrl, onProgress)
            ?: Result.Error(Exception("convert data source is null"))
    }

    /**
     * Sends an error report. With no API client it returns an error result.
     */
    suspend fun submitReaderErrorCollection(request: ErrorCollectionRequest): Result<Any> {
        val dataSource = createApiDataSource()
            ?: return Result.Error(Exception("api data source is null"))
        return dataSource.submitErrorCollection(request)
            ?: Result.Error(Exception("api data source is null"))
    }

    internal val backgroundMusicController: BackgroundMusicController
        get() = lazyMusicController.value

    /**
     * Path of the held book, or null after checkAndClearReaderInitData has cleared it.
     */
    val cachedBookFilePath: String?
        get() = currentBookId

    val cachedBookUri: Uri?
        get() = currentUri

    /** The cached font list, as loadCachedFontList last loaded it (remote configs, then local fonts). */
    val loadedFonts: StateFlow<List<ReaderFont>> = mutableFonts.asStateFlow()

    /**
     * Changes one voice's favourite state. Offline voices are stored locally only, and only when a
     * preference owner exists. Public and clone voices need a local id and a non-blank business
     * id. For a guest the change is stored and queued for syncPendingGuestVoicePreferences. For a
     * member it is stored first, then sent under the voice's mutex: success drops queued
     * operations for that voice, and failure rolls back only if no newer toggle has started.
     */
    suspend fun updateVoiceFavorite(
        voiceItem: com.solviria.app.reader.data.model.ui.VoiceItem.BaseVoiceItem,
        isFavorite: Boolean
    ): Result<Any> {
        if (voiceItem is com.solviria.app.reader.data.model.ui.VoiceItem.OfflineVoiceItem) {
            if (ReaderPreference.currentOwnerId() == null) {
                return Result.Error(IllegalStateException("voice preference owner is unavailable"))
            }
            return try {
                ReaderPreference.saveFavoriteVoice(
                    voiceItem.voiceId,
                    isFavorite,
                    Reader.timeProvider()
                )
                Result.Success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ReaderLogger.warn("ReaderRepository", "Offline favorite write failed: ${e::class.java.simpleName}", e)
                Result.Error(e)
            }
        }

        val localVoiceId = voiceItem.voiceId
        if (localVoiceId.isBlank()) {
            return Result.Error(IllegalArgumentException("local favorite voice id is blank"))
        }
        val voiceType = when (voiceItem) {
            is com.solviria.app.reader.data.model.ui.VoiceItem.RemoteVoiceItem -> VoicePreferenceType.PUBLIC
            is com.solviria.app.reader.data.model.ui.VoiceItem.CloneVoiceItem -> VoicePreferenceType.CLONE
            else -> return Result.Error(IllegalArgumentException("unsupported favorite voice type"))
        }

        // Server requests and the pending queue use this business id, while local preference
        // writes use voiceId; the two stay separate throughout.
        val id = voiceItem.businessVoiceId
        if (id.isNullOrBlank()) {
            return Result.Error(IllegalArgumentException("favorite voice id is blank"))
        }

        val localUpdatedAt = Reader.timeProvider()
        val memberReady = Reader.getMediaController()?.readingIntervalRepository?.isMemberLogin() == true
        if (!memberReady) {
            ReaderPreference.saveFavoriteVoice(localVoiceId, isFavorite, localUpdatedAt)
            ReaderPreference.enqueuePendingFavorite(
                PendingFavoriteVoiceOperation(
                    voiceId = id,
                    voiceType = voiceType,
                    isFavorite = isFavorite,
                    updatedAt = localUpdatedAt
                )
            )
            return Result.Success(Unit)
        }

        // The version and the previous added time are taken before the optimistic write, so a
        // rollback can restore the earlier record.
        val operation = nextFavoriteOperation(localVoiceId)
        val previousAddedAt = ReaderPreference.getFavoriteVoiceAddedAt(localVoiceId)
        ReaderPreference.saveFavoriteVoice(localVoiceId, isFavorite, localUpdatedAt)

        // Only the network call holds the voice's mutex; the local write above runs outside it.
        val result = operation.mutex.withLock {
            if (isFavorite) {
                addFavoriteVoice(
                    VoicePreferenceRequest(
                        listOf(
                            VoicePreferenceItem(
                                voiceId = id,
                                voiceType = voiceType,
                                addedAt = localUpdatedAt
                            )
                        )
                    )
                )
            } else {
                removeFavoriteVoice(voiceType, id)
            }
        }
        if (result is Result.Success) {
            ReaderPreference.removeMatchingPendingFavoriteOperations(id, voiceType)
        } else {
            applyFavoriteOperation(localVoiceId, operation.version, isFavorite, previousAddedAt)
        }
        return result
    }

    /**
     * Returns Uri.EMPTY when there is no network controller.
     */
    fun convertUri(uri: Uri): Uri {
        return createEpubConvertDataSource()?.toEpubUri(uri) ?: Uri.EMPTY
    }

    suspend fun getEpubConversionStatus(bookId: String): Result<ConversionStatus> {
        return createEpubConvertDataSource()?.getConversionStatus(bookId)
            ?: Result.Error(Exception("convert data source is null"))
    }

    /**
     * Caches the list in preferences only on success. loadedFonts changes only when
     * loadCachedFontList runs again.
     */
    suspend fun getFontConfigsFromServer(): Result<List<FontConfigItem>> {
        val result = createApiDataSource()?.getFontList()
            ?: return Result.Error(Exception("api data source is null"))
        if (result is Result.Success) {
            ReaderPreference.setFontConfigList(result.data)
        }
        return result
    }

    /**
     * The holder from the last successful open. It stays until a matching
     * checkAndClearReaderInitData clears it.
     */
    fun getPublication(): PublicationHolder? = activeReader

    fun getReadingBookInfoFlow(): StateFlow<ReadingBookInfo?>? =
        Reader.getMediaController()?.bookRepository?.observeReaderState()

    /**
     * coroutineScope ties the parallel requests to the caller: if one async child throws, the
     * others are cancelled and the exception propagates.
     */
    suspend fun getRemoteVoiceFromServerNew(): Result<List<RemoteVoice>> = coroutineScope {
        getRemoteVoiceFromServerNew(this)
    }

    /**
     * Loads the remote voice list and voice tags, syncs favorite and recent voices for logged-in members,
     * marks favorites in the list, saves it and returns it.
     */
    private suspend fun getRemoteVoiceFromServerNew(
        scope: CoroutineScope,
    ): Result<List<RemoteVoice>> {

        val voiceApi = createVoiceApiDataSource()
            ?: return Result.Error(Exception("voice api data source is null"))

        // The owner is captured before any request. If it changes while requests run, the results
        // are returned without being saved once the change is seen.
        val uid = ReaderPreference.currentOwner()


        // Launch independent requests in parallel
        val deferredRemote = scope.async { voiceApi.getVoiceListNew() }
        val deferredVoiceTags = scope.async { voiceApi.getVoiceTags() }


        // Precheck
        var precheckOk: Boolean = false
        // A missing controller or a guest login leaves precheckOk false, which skips both syncs
        // and the favourite and recent fetches below. For members, pending changes are synced
        // while the list loads and again after the public voices are saved.
        Reader.getMediaController()?.readingIntervalRepository?.let { accountHook ->
            precheckOk = accountHook.isMemberLogin()
            if (precheckOk)
                syncPendingGuestVoicePreferences(voiceApi)
        }



        val remoteResult = deferredRemote.await()
        val voiceTagsResult = deferredVoiceTags.await()
        if (voiceTagsResult is Result.Success) {
            _voiceTags.value = voiceTagsResult.data
        } else {
            ReaderLogger.warn(
                "ReaderRepository",
                "get voice tags failed: $voiceTagsResult"
            )
        }
        // The owner changed while the list and tags loaded, so the list is returned unsaved. The
        // tags above have already been stored regardless.
        if (ReaderPreference.currentOwner() != uid) {
            return remoteResult
        }


        if (remoteResult is Result.Success) {
            savePublicVoices(remoteResult.data)

            if (precheckOk) {
                syncPendingGuestVoicePreferences(voiceApi)
            }
        }

        val cachedFavoriteEngines = ReaderPreference.getFavoriteVoiceIds()
        val cachedRecentEngines = ReaderPreference.getRecentVoiceIds()

        // Favourites and recents are fetched from the server only when their local cache is empty;
        // otherwise the cached values stand. Example: a member with saved favourite ids but no
        // recents triggers only getRecentVoices.
        val deferredFavoriteVoices = if (precheckOk && cachedFavoriteEngines.isEmpty()) {
            scope.async { voiceApi.getFavoriteVoices() }
        } else {
            null
        }

        val deferredRecentVoices = if (precheckOk && cachedRecentEngines.isEmpty() ) {
            scope.async { voiceApi.getRecentVoices() }
        } else {
            null
        }

        val favoriteVoicesResult = deferredFavoriteVoices?.await()
        val recentVoicesResult = deferredRecentVoices?.await()

        // Check result
        if (ReaderPreference.currentOwner() != uid) {
            return remoteResult
        }

        (favoriteVoicesResult as? Result.Success)?.data?.let {
            // A success saves the fetched list and a failure is logged. When nothing was fetched
            // both sides are null and nothing happens; the recent voices below follow the same
            // pattern.
            saveFavoriteVoices(it)
        } ?:
        favoriteVoicesResult?.let {
            ReaderLogger.warn(
                "ReaderRepository",
                "get favorite voices failed: $it"
            )
        }

        (recentVoicesResult as? Result.Success)?.data?.let {
            saveRecentVoices(it)
        } ?:
        recentVoicesResult?.let {
            ReaderLogger.warn(
                "ReaderRepository",
                "get recent voices failed: $it"
            )
        }


        // Also reached when the list itself failed. Favourites and recents may already be saved by
        // then, but the list and its isFavorite flags are not.
        if (remoteResult !is Result.Success) {
            return remoteResult
        }

        val favoriteEngines = ReaderPreference.favoriteVoiceEngines().first().toSet()
        val publicFavoriteIds = (favoriteVoicesResult as? Result.Success)?.data?.filter { it.voiceType.equals("PUBLIC", ignoreCase = true) }?.map { it.voiceId }?.toSet()

        // Fetched public favourites decide isFavorite by voice id. Without a fetch, a voice is
        // marked when its engine is among the stored favourite engines. Example: fetched
        // favourites [{PUBLIC, "p1"}] mark only p1, even if the stored engines list another
        // voice's engine.
        val processedList = remoteResult.data.map { voice ->
            val isFavorite = if (publicFavoriteIds != null) {
                publicFavoriteIds.contains(voice.voiceId)
            } else {
                favoriteEngines.contains(voice.voiceEngine)
            }
            voice.copy(isFavorite = isFavorite)
        }

        if ((favoriteVoicesResult as? Result.Success)?.data == null){
            // Without remote favorites, select the clone voices whose engine is a local favorite
            ServiceLocator.getService(ValneTroService::class.java).selectVoices(ServiceLocator.getService(ValneTroService::class.java).cloneVoices.value.filter { favoriteEngines.contains(it.ttsId) }.map { it.voiceId }.toSet())
        }

        ReaderPreference.saveVoices(processedList)

        return Result.Success(processedList)
    }

    /** Re-reads the voice list and the signed-in owner's favourite and recent voices. */
    suspend fun updateVoicePreferences(): Result<List<RemoteVoice>> = getRemoteVoiceFromServerNew()

    /** Drops what the reader keeps for this file (the open book's cached data). */
    fun deleteCachedFile(filePath: String) = checkAndClearReaderInitData(filePath)

    suspend fun getSeatStatus(): Result<SeatStatusResp> {
        val dataSource = createEpubConvertDataSource() ?: return Result.Error(Exception("getSlotStatus data source is null"))
        return dataSource.getSeatStatus() ?: Result.Error(Exception("getSlotStatus data source is null"))
    }

    /**
     * False when there is no network controller; otherwise the data source checks the file.
     */
    fun canConvert(uri : android.net.Uri):Boolean{
        val defaultDataSource = createEpubConvertDataSource()
        return defaultDataSource?.checkEpubFileExists(app, uri) ?: false
    }

    fun isPublicationMissing(): Boolean {
        return activeReader == null
    }



    /**
     * Builds loadedFonts from the cached server configs followed by the imported fonts, in that
     * order. Any exception empties the list rather than leaving an old one in place. init calls
     * this once, and callers may call it again after a font change.
     */
    suspend fun loadCachedFontList() {
        try {
            val cachedFontConfigs = ReaderPreference.getFontConfigList()
            val localFonts = ReaderPreference.getImportedFontList()
            val readerFonts = cachedFontConfigs.map { fontConfig ->
                ReaderFont.fromFontConfigItem(fontConfig)
            } + localFonts

            mutableFonts.value = readerFonts
            ReaderLogger.debug("ReaderRepository", "Cached font list loaded with ${readerFonts.size} fonts")
        } catch (e: Exception) {
            ReaderLogger.error("ReaderRepository", "Failed to load cached font list", e)
            mutableFonts.value = emptyList()
        }
    }

    /**
     * Starts a perf session keyed by the book path, then times doOpen. The elapsed time is logged
     * only on success.
     */
    private suspend fun openWithPerfTracking(openConfig: OpenConfig?, uri: Uri, pdfPassword: String?): Try<PublicationHolder, PublicationOpenException> {
        OpenPerfTracker.startSession(openConfig?.bookFilePath)
        val startTime = System.currentTimeMillis()

        val result = doOpen(uri, openConfig, pdfPassword)

        if(result is Try.Success) {
            val endTime = System.currentTimeMillis()
            ReaderLogger.info("ReaderRepository","open time:" + (endTime - startTime))
        }

        if(result is Try.Failure) {
            ReaderLogger.info("ReaderRepository","open failed ${result.value.message}")
        }

        return result
    }

    /**
     * Public entry point: runs the open through queue and awaits its result. uri must be non-null,
     * because the block unwraps it with !!.
     */
    suspend fun open(
        uri: Uri?,
        openConfig: OpenConfig,
        pdfPassword: String?
    ): Try<PublicationHolder, PublicationOpenException> {

        return queue.enqueueAndAwait {
            openWithPerfTracking(openConfig, uri!!, pdfPassword)
        }

    }

    suspend fun getRagBuildStatus(md5: String): Result<RagStatusResponse> {
        val dataSource = createRagBuildDataSource() ?: return Result.Error(Exception("ragBuildDataSource is null"))
        return dataSource.getBuildStatus(md5) ?: Result.Error(Exception("ragBuildDataSource is null"))
    }

    /**
     * On success the server types are stored and returned. With no data source or any failure, the
     * last stored list is returned instead.
     */
    suspend fun getReaderErrorTypes(): List<ErrorItem> {
        val dataSource = createApiDataSource()
        val errorTypeResult = dataSource?.getErrorTypes()
        if (errorTypeResult is Result.Success) {
            val errorTypes = errorTypeResult.data
            ReaderPreference.setErrorTypes(errorTypes)
            return errorTypes
        } else {
            return ReaderPreference.getErrorTypes()
        }
    }

    /**
     * A direct server call with no local write; updateVoiceFavorite and its versioning wrap it.
     */
    suspend fun addFavoriteVoice(request: VoicePreferenceRequest) : Result<Any> {
        val voiceDataSource = createVoiceApiDataSource() ?:  return Result.Error(Exception("voice api data source is null"))
        return voiceDataSource.addFavoriteVoice(request) ?: Result.Error(Exception("voice api data source is null"))
    }

    private var publicationHolder: PublicationHolder? = null
    private val encodingFallbacks: SharedFlow<EncodingFallbackEvent> = events


    private val preferencesStore by lazy { createBackgroundMusicStore() }
    /**
     * Supplies images to the native engine. Local paths are read from the EPUB. http and https
     * images must first be downloaded through getImageSize or fetchImageFile, because loadBitmap
     * only reads a file already in remoteImageFiles. Decoded and rasterised bitmaps share one
     * byte-sized cache keyed by book URL and source, and SVGs are recoloured for the current theme
     * before rasterising.
     */
    object EpubImageProvider : BookImageProvider {
        private data class SvgRootMeta(
            val classes: List<String>,
            val attributes: Map<String, String>,
            val widthPx: Int,
            val heightPx: Int
        )

        // Downloaded remote images, keeping only the 32 most recently added entries.
        private val remoteImageFiles = Collections.synchronizedMap(object : LinkedHashMap<String, File>() {
            /**
             * LinkedHashMap keeps insertion order, so adding a 33rd source evicts the first one
             * added; only the map entry is dropped, not the file. Re-downloading an evicted source
             * adds it back. All access goes through a synchronized wrapper.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, File>?): Boolean {
                return size > 32
            }
        })
        /**
         * The JvmName keeps the generated getter from clashing with getPlaceholderBitmap below,
         * which has the same JVM signature.
         */
        @get:JvmName("lazyPlaceholderBitmap")
        private val placeholderBitmap by lazy { createPlaceholderBitmap() }
        /**
         * Budget is 8 MiB of bitmap bytes, since sizeOf returns byteCount. Example: a 1000×1000
         * ARGB_8888 bitmap counts 4,000,000 bytes, so two fit. A bitmap larger than the whole
         * budget is not kept.
         */
        private val bitmapCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
        /**
         * (?is) makes the match case-insensitive and lets the tag span lines. Group 1 is the
         * attribute text of the first svg tag, and \b stops tags such as svgx from matching.
         */
        private val svgTagRegex = Regex("(?is)<svg\\b([^>]*)>")
        /**
         * Matches name="value" or name='value'. Names may contain word characters, colons and
         * hyphens, so xlink:href and stroke-width are caught; unquoted values are skipped.
         */
        private val svgAttrRegex = Regex("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"|([\\w:-]+)\\s*=\\s*'([^']*)'")

        /**
         * Combines book URL and source, so the same relative path in two books is cached
         * separately.
         */
        private fun cacheKey(book: Book, src: String): String = book.bookUrl + "::" + src

        private fun isRemoteUrl(src: String): Boolean =
            src.startsWith("https://") || src.startsWith("http://")

        /**
         * Blocks the calling thread until the download completes; both callers run it on
         * Dispatchers.IO. A cached entry whose file no longer exists is downloaded again.
         */
        private fun downloadRemoteFile(src: String): File {
            remoteImageFiles[src]?.takeIf { it.exists() }?.let { return it }
            val file =
                Glide.with(BaseApp.getInstance()).downloadOnly().load(src)
                    .submit()
                    .get()
            remoteImageFiles[src] = file
            return file
        }

        /**
         * A remote source gives a stream only once it has been downloaded; otherwise null.
         * loadBitmap turns that null into the placeholder without caching it, so a later call can
         * still succeed.
         */
        private fun openImageStream(book: Book, src: String): InputStream? {
            return if (isRemoteUrl(src)) {
                val file = remoteImageFiles[src]
                if (file != null && file.exists()) FileInputStream(file) else null
            } else {
                EpubFile.getImage(book, src)
            }
        }

        /**
         * Query and fragment are dropped before the extension test: "a/b.SVG?v=2#x" becomes
         * "a/b.svg", which matches.
         */
        private fun isSvgPath(src: String): Boolean {
            val path = src.substringBefore('?').substringBefore('#').lowercase()
            return path.endsWith(".svg") || path.endsWith(".svgz")
        }

        /**
         * Keeps only the leading digits and dots: "120.5px" gives 120 and "50%" gives 50. A value
         * starting with anything else, such as "-3" or "auto", gives null.
         */
        private fun parseDimension(raw: String?): Int? {
            if (raw.isNullOrBlank()) return null
            val cleaned = raw.trim().lowercase()
                .takeWhile { it.isDigit() || it == '.' }
            return cleaned.toFloatOrNull()?.toInt()
        }

        /**
         * Splits on spaces or commas. For "0 0 300 150", index 2 gives 300 and index 3 gives 150;
         * a shorter list gives null.
         */
        private fun parseViewBoxValue(raw: String?, idx: Int): Int? {
            if (raw.isNullOrBlank()) return null
            val parts = raw.trim().split(Regex("[\\s,]+"))
            if (parts.size <= idx) return null
            return parts[idx].toFloatOrNull()?.toInt()
        }

        /**
         * Attribute names are lower-cased, which is why the view box is looked up as "viewbox".
         * Width and height fall back to the view box and then to 0. With no svg tag, the result is
         * empty lists and 0×0. A repeated attribute keeps its later value.
         */
        private fun parseSvgMeta(svgRaw: String): SvgRootMeta {
            val tagMatch = svgTagRegex.find(svgRaw) ?: return SvgRootMeta(emptyList(), emptyMap(), 0, 0)
            val attrsStr = tagMatch.groupValues[1]
            val attrs = LinkedHashMap<String, String>()
            for (m in svgAttrRegex.findAll(attrsStr)) {
                val name = m.groupValues[1].ifEmpty { m.groupValues[3] }
                val value = m.groupValues[2].ifEmpty { m.groupValues[4] }
                if (name.isNotEmpty()) attrs[name.lowercase()] = value
            }
            val classes = attrs["class"]
                ?.split(Regex("\\s+"))
                ?.filter { it.isNotBlank() }
                ?: emptyList()
            val widthPx = parseDimension(attrs["width"])
                ?: parseViewBoxValue(attrs["viewbox"], 2)
                ?: 0
            val heightPx = parseDimension(attrs["height"])
                ?: parseViewBoxValue(attrs["viewbox"], 3)
                ?: 0
            return SvgRootMeta(classes, attrs, widthPx, heightPx)
        }

        /**
         * Recolours the SVG text for the detected kind and the engine's current theme, then
         * renders it at the requested width. Height is the requested one, or follows the
         * document's aspect ratio: width 600 for a 300×150 document gives 300. Sizes below 1 are
         * raised to 1, and any failure returns null.
         */
        private fun rasterizeSvg(rawBytes: ByteArray, src: String, width: Int, height: Int?): Bitmap? {
            val rawSvg = rawBytes.toString(Charsets.UTF_8)
            val meta = parseSvgMeta(rawSvg)
            val kind = SvgColorRouter.detectKind(
                meta.classes,
                meta.attributes,
                meta.widthPx,
                meta.heightPx
            )
            val theme = ReaderEngineState.theme
            val themedSvg =
                SvgColorRouter.applyThemeColors(rawSvg, kind, theme, themeToColorScheme(theme))

            try {
                val svg = SVG.getFromString(themedSvg)
                // A reported size of 0 or less falls back to the parsed size, floored at 1 so the
                // aspect division below never divides by zero.
                val docWidth = svg.documentWidth.takeIf { it > 0f } ?: meta.widthPx.toFloat().coerceAtLeast(1f)
                val docHeight = svg.documentHeight.takeIf { it > 0f } ?: meta.heightPx.toFloat().coerceAtLeast(1f)
                val outW = width.coerceAtLeast(1)
                val outH = height?.let { it.coerceAtLeast(1) } ?: (outW * (docHeight / docWidth)).toInt().coerceAtLeast(1)
                val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)
                // The document is resized to the output before drawing, so it fills the whole
                // bitmap.
                svg.setDocumentWidth(outW.toFloat())
                svg.setDocumentHeight(outH.toFloat())
                svg.renderToCanvas(canvas)
                return out
            } catch (t: Throwable) {
                ReaderLogger.error(
                    "NativeBoot",
                    "rasterizeSvg failed src=" + src + " kind=" + kind + " theme=" + theme,
                    t
                )
                return null
            }
        }

        private fun themeToColorScheme(theme: Theme): ThemePalette {
            return ThemePalettes.paletteFor(theme)
        }

        /**
         * Checks the cache first. A missing stream returns the placeholder without caching it. A
         * failed SVG render or a failed decode caches the placeholder under the key, so that
         * source keeps showing it until evicted. A thrown error returns the placeholder uncached.
         * Neither theme nor size is part of the key, so a cached SVG keeps the colours and width
         * it was first drawn with.
         */
        override fun loadBitmap(book: Book, src: String, width: Int, height: Int?): Bitmap {
            val key = cacheKey(book, src)
            bitmapCache.get(key)?.let { return it }
            return try {
                val stream = openImageStream(book, src) ?: run {
                    ReaderLogger.warn(
                        "NativeBoot",
                        "EpubImageProvider.getImage: stream null src=" + src + " \u2014 return errorBitmap"
                    )
                    return getPlaceholderBitmap()
                }
                val bmp = if (isSvgPath(src)) {
                    val bytes = stream.use { it.readBytes() }
                    val rasterized = rasterizeSvg(bytes, src, width, height) ?: getPlaceholderBitmap()
                    bitmapCache.put(key, rasterized)
                    rasterized
                } else {
                    stream.use {
                        val decoded = BitmapFactory.decodeStream(it) ?: getPlaceholderBitmap()
                        bitmapCache.put(key, decoded)
                        decoded
                    }
                }
                bmp
            } catch (t: Throwable) {
                ReaderLogger.error("NativeBoot", "EpubImageProvider.getImage failed src=" + src, t)
                getPlaceholderBitmap()
            }
        }

        /**
         * Makes sure a remote source is downloaded first, which also lets later loadBitmap calls
         * find it. Runs on Dispatchers.IO.
         */
        override suspend fun getImageSize(book: Book, src: String): Size = withContext(Dispatchers.IO) {
            if (isRemoteUrl(src)) downloadRemoteFile(src)
            // Only the bounds are decoded, not the pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            openImageStream(book, src)?.use { BitmapFactory.decodeStream(it, null, options) }
            Size(options.outWidth, options.outHeight)
        }

        /**
         * Null for local sources; remote ones are downloaded, or the existing download is reused.
         */
        override suspend fun fetchImageFile(book: Book, src: String): File? {
            return withContext(Dispatchers.IO) { if (isRemoteUrl(src)) downloadRemoteFile(src) else null }
        }

        fun getPlaceholderBitmap(): Bitmap = placeholderBitmap

        /**
         * A single 1×1 bitmap created once and returned by every failure path. It is shared, so
         * any change to it shows up wherever the placeholder is drawn.
         */
        private fun createPlaceholderBitmap(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}

/** A short description of a locator for the open log: its href and progressions, or "null". */
private fun Locator?.describeLocator(): String =
    this?.let { "${it.href}@${it.locations.progression}/${it.locations.totalProgression}" } ?: "null"
