package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.ProgressType
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.domain.PublicationRetriever
import com.solviria.app.reader.engine.EngineId
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.ReaderEnvironment
import com.solviria.reader.nativ.navigator.NativeLocationComparator
import com.solviria.reader.nativ.navigator.NativeLocationOrder
import app.engine.dev.EngineSelector
import epub.supportsEpubCfi
import holder.PublicationHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import app.log.ReaderLogger
import org.readium.navigator.media.common.q_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.isProtected
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try

object ReaderRepository {

    private var currentUri: Uri? = null

    private var currentBookId: String? = null

    private val scope: CoroutineScope = MainScope()

    /**
     * One spare buffer slot lets a single event be emitted without suspending while collectors are
     * slow or absent.
     */
    private val events: MutableSharedFlow<EncodingFallbackEvent> =
        MutableSharedFlow(extraBufferCapacity = 1)

    val events2: SharedFlow<EncodingFallbackEvent> = this.events.asSharedFlow()

    private val app: BaseApp = BaseApp.getInstance()

    private val appBridge: ReaderEnvironment = ReaderEnvironment(this.app)

    /**
     * The settings cache is built on first access only, and then at most once.
     */
    private val fontLoader: Lazy<Unit> = lazy {
        createSettingsCache()
    }

    private val mutableFonts: MutableStateFlow<List<ReaderFont>> = MutableStateFlow(emptyList())

    val fonts: StateFlow<List<ReaderFont>> = this.mutableFonts.asStateFlow()

    private val mediaService: MediaServiceFacade = MediaServiceFacade(this.app)

    private val lazyBackgroundMusicStore: Lazy<BackgroundMusicStore> = lazy {
        createBackgroundMusicStore()
    }

    private var activeReader: PublicationHolder? = null

    private var publicationRetriever: PublicationRetriever? = null

    private val mutex: Mutex

    private val versions: Map<String, Long>

    private val voiceTags: StateFlow<VoiceTagsDTO>

    private data class FavoriteOperation(
        val version: Long,
        val mutex: Mutex,
    )

    private suspend fun doOpen(
        uri: Uri,
        openConfig: OpenConfig?,
        pdfPassword: String?,
    ): Try<PublicationHolder, PublicationOpenException> {
        val secondaryLocatorSource = openConfig?.secondaryLocatorSource
        val initLocatorSource = openConfig?.initLocatorSource
        val bookId = openConfig?.bookId
        val bookFilePath = openConfig?.bookFilePath
        val onlineBookSource = Reader.getOnlineBookSource(openConfig?.onlineBookSessionId)
        val useProgressType = openConfig?.useProgressType
        val readSource = initLocatorSource?.javaClass?.simpleName
        val ttsSource = openConfig?.initTtsProgressLocatorSource?.javaClass?.simpleName
        val secondarySource = secondaryLocatorSource?.javaClass?.simpleName
        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: start uri=$uri bookId=$bookId bookFilePath=$bookFilePath progressType=$useProgressType readSource=$readSource ttsSource=$ttsSource secondarySource=$secondarySource"
        )

        // The online session's book id takes precedence over the one from the open config.
        val analyticsBookId: String? = onlineBookSource?.bookId ?: bookId
        // A null or blank id skips the cached-path lookup and leaves the path null.
        val cachedBookFilePath: String? = analyticsBookId?.takeIf { str -> str.isNotBlank() }?.let { str -> Reader.getBookServices()?.getBookRepository()?.getCachedFilePath(str) }
        val bookLanguage: String? = onlineBookSource?.metadata?.language

        val merged: Boolean
        val currentPub = this.activeReader?.publication
        // The loaded publication is reused only when the same bookFilePath, the same uri and a
        // matching language configuration all line up. A null bookFilePath never reuses it.
        if (bookFilePath != null && bookFilePath == this.currentBookId && currentPub != null && this.currentUri == uri &&
            ReaderLanguageResolver.matchesConfiguration(currentPub, cachedBookFilePath, bookLanguage)) {
            val active = this.activeReader
            // A Loading holder is reused only once it has stopped loading. Any other holder type
            // is reused as is.
            merged = if (active !is PublicationHolder.Loading) true else !active.isLoading
        } else {
            merged = false
        }
        val publication = if (merged) {
            activeReader!!.publication
        } else {
            ReaderLogger.debug("ReaderRepository", "doOpen: publication cache miss, opening from uri")

            // Handle TTS session state before opening publication
            val activeTtsBookId = mediaService.getActiveBookId()
            // A blank or null requested id never counts as the same book as the TTS session.
            val sameBook = bookId != null && bookId.isNotBlank() && bookId == activeTtsBookId
            val activeSessionPublication = mediaService.getSession().value?.publication
            val ttsSessionActive = mediaService.getSession().value != null
            // The running TTS session is kept only when the progress strategy allows it, the
            // session has a publication, and that publication matches the requested language
            // configuration. In every other case playback is stopped before the fresh open.
            if (ReaderProgressResolver.shouldUseActiveSession(useProgressType, ttsSessionActive, sameBook) &&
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

            when (val opened = getPublicationFromUri(uri, cachedBookFilePath, bookLanguage, pdfPassword)) {
                is Try.Success -> opened.value
                is Try.Failure -> {
                    ReaderLogger.error("ReaderRepository", "doOpen: publication open failed error=${opened.value}")
                    // Returning here leaves activeReader, currentUri and currentBookId as they
                    // were from the previous open.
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
            ?: Locator.a()
        val ttsNavigator = mediaService.getSession().value?.navigatorLocation as? q_2<*, *, *>
        val ttsSessionLocator2 = ttsNavigator?.location?.value?.b()
        val activeLocator = ReaderProgressResolver.resolveActiveLocator(
            initTtsProgressLocator = initTtsLocator,
            explicitBook = onlineBookSource != null,
            requestedBookId = bookId,
            activeTtsBookId = mediaService.getActiveBookId(),
            ttsSessionLocator = ttsSessionLocator2,
        )

        val isXhtml = supportsEpubCfi(publication)
        val isPdf = publication.conformsTo(Publication.Profile.e())
        val isLcpProtected = publication.isProtected
        val currentEngine = when {
            // forceNativeEngine is honoured only for unprotected EPUB-CFI or e() publications.
            // Protected ones always go to READIUM.
            openConfig?.forceNativeEngine == true && (isXhtml || isPdf) && !isLcpProtected -> EngineId.NATIVE
            isXhtml || isPdf -> if (isLcpProtected) EngineId.READIUM else EngineSelector.getEngine(app)
            else -> EngineId.READIUM
        }
        var targetLocatorResult = "not_applicable"
        var targetLocator: Locator? = null
        var readLocator: Locator? = null
        var progressSelected = "tts"

        // A secondary source wins outright; otherwise the progress strategy decides
        // between the TTS locator and the reading locator.
        if (secondaryLocatorSource != null) {
            // A secondary source overrides both the TTS and the reading progress, whatever the
            // strategy is.
            targetLocator = secondaryLocatorSource.toLocator(publication)
            progressSelected = "secondary"
        } else if (useProgressType == ProgressType.FORCE_TTS) {
            targetLocator = activeLocator
        } else if (useProgressType == ProgressType.GREATER_PROGRESS) {
            readLocator = initLocatorSource?.toLocator(publication)
            // The native comparison needs a read locator. Without one this falls through to the
            // progression comparison.
            if (currentEngine == EngineId.NATIVE && readLocator != null) {
                // Native engine: use location order comparison
                val locationOrder = NativeLocationComparator.compare(readLocator, activeLocator, publication)
                targetLocatorResult = "native:$locationOrder"
                // The TTS locator wins only when the read position is strictly BEFORE it. Equal or
                // later positions keep the read locator.
                targetLocator = if (locationOrder == NativeLocationOrder.BEFORE) {
                    // This is a separate Locator instance, so the target never aliases
                    // activeLocator, which is later passed to setActiveBookId.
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
                targetLocator = if (activeTotalProgression > readTotalProgression) {
                    activeLocator.copy()
                } else {
                    progressSelected = "read"
                    readLocator
                }
            }
        } else {
            // Any other strategy leaves the target null and opens without an initial locator.
            progressSelected = "none"
        }
        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: progress selected=$progressSelected strategy=$useProgressType comparison=$targetLocatorResult read=${readLocator.describeLocator()} tts=${activeLocator.describeLocator()} target=${targetLocator.describeLocator()}"
        )
        ReaderLogger.debug(
            "ReaderRepository",
            "doOpen: engine selected=$currentEngine isEpub=$isXhtml isTxt=$isPdf isLcpProtected=$isLcpProtected"
        )
        OpenPerfTracker.setEngineName(currentEngine.name)

        // The size is only used for the perf stage. It is -1 when there is no path or the lookup
        // throws.
        val fileSize = try { bookFilePath?.let { java.io.File(it).length() } ?: -1L } catch (_: Throwable) { -1L }
        OpenPerfTracker.markStage("engine_selected", "isEpub=$isXhtml isTxt=$isPdf isLcp=$isLcpProtected fileSize=$fileSize")

        val result: Try<PublicationHolder, PublicationOpenException> = when {
            // The PDF profile is checked first, so it always opens with Readium regardless of the
            // selected engine.
            publication.conformsTo(Publication.Profile.PDF) -> {
                openWithReadium(publication, targetLocator, bookId, pdfPassword)
            }
            // Only here is the native engine used. The format is EPUB for EPUB-CFI publications
            // and TXT otherwise.
            currentEngine == EngineId.NATIVE && (isXhtml || isPdf) -> {
                openNative(publication, targetLocator, bookFilePath, bookId, if (isXhtml) BookFormat.EPUB else BookFormat.TXT, onlineBookSource)
            }
            isXhtml -> {
                openEpub(publication, targetLocator, bookFilePath, bookId)
            }
            isPdf -> {
                openText(publication, targetLocator, bookFilePath, bookId)
            }
            else -> {
                // This is reached only for publications that are neither EPUB-CFI, e() nor PDF.
                Try.failure(PublicationOpenException.ReadiumOpenError(DebugError("No navigator supports this publication.")))
            }
        }

        when (result) {
            is Try.Success -> {
                // The holder is replaced only on success. The note provider is injected afterwards
                // so it attaches to the new reader.
                activeReader = result.value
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
        // These are updated even when the reader open failed, as long as a publication was
        // obtained, so a later call with the same uri and path can reuse that publication.
        currentUri = uri
        currentBookId = bookFilePath
        // The active locator is recorded whether or not the reader open succeeded.
        mediaService.setActiveBookId(publication, activeLocator)
        return result
    }
}
