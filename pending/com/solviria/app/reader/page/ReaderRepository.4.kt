package com.solviria.app.reader.page

import android.net.Uri
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderEnvironment
import com.solviria.app.reader.data.datasource.remote.convert.EpubConvertDataSource
import com.solviria.app.reader.data.datasource.remote.rag.RagBuildDataSource
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.domain.PublicationRetriever
import com.solviria.app.reader.domain.ReaderDomainError
import com.solviria.app.reader.preference.AndroidTtsPreferencesManagerFactory
import com.solviria.app.reader.preference.PreferencesManagerFactory
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.getNavigatorPreferencesDataStore2
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.tts.offline.OfflineTtsConfig
import com.solviria.app.reader.tts.offline.OfflineTtsConfigStore
import com.solviria.app.reader.tts.offline.OfflineTtsEngineProvider
import com.solviria.app.reader.tts.remotetts.RemoteTtsEngineProvider
import com.solviria.app.reader.utils.CoroutineQueue
import com.solviria.app.reader.utils.ReaderLanguageResolver
import compat.ResourceColors
import app.reader.font.DefaultFontProvider
import app.reader.font.FontProvider
import app.log.ReaderLogger
import org.readium.navigator.media.common.k_2
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.publication.services.isRestricted
import org.readium.r2.shared.publication.services.protectionError
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.toUrl
import session.PublicationHolder
import session.TtsInitData
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import java.io.File

object ReaderRepository {
    private val app: BaseApp = BaseApp.getInstance()

    private val appBridge = ReaderEnvironment(app)

    private var currentUri: Uri? = null

    private var currentBookId: String? = null

    private var activeReader: PublicationHolder? = null

    private val scope = MainScope()

    /**
     * extraBufferCapacity = 1 lets one event be emitted without suspending while no collector is
     * ready.
     */
    private val events: MutableSharedFlow<EncodingFallbackEvent> =
        MutableSharedFlow(extraBufferCapacity = 1)

    val events2: SharedFlow<EncodingFallbackEvent> = events.asSharedFlow()

    private val fontProvider: FontProvider by lazy { createFontProvider() }

    /**
     * Filled once from the font provider when this object is first loaded; nothing in this object
     * updates it later.
     */
    val fonts: StateFlow<List<ReaderFont>> = MutableStateFlow(fontProvider.getFonts()).asStateFlow()

    private val _fonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    val fonts2: StateFlow<List<ReaderFont>> = _fonts.asStateFlow()

    private val queue = CoroutineQueue()

    private val mediaService = MediaServiceFacade(app)

    /**
     * Both stores are Lazy handles, so callers read .value and the instance is created on first
     * access.
     */
    val backgroundMusicStore = lazy { createBackgroundMusicStore() }

    val musicController = lazy { createBackgroundMusicController() }

    private lateinit var publicationRetriever: PublicationRetriever

    private val mutex = Mutex()

    private val voiceTags = MutableStateFlow<VoiceTagsDTO?>(null)

    private val noteProvider = ReaderNoteProvider()

    private data class FavoriteOperation(
        val version: Long,
        val mutex: Mutex
    )

    private fun createFontProvider(): FontProvider {
        val provider = DefaultFontProvider()
        return provider
    }

    /**
     * Builds a single-line summary for logs. Missing fields and missing otherLocations keys print
     * as "null" rather than throwing.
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

    /**
     * The color mode depends on whether night mode is active when this is called, so the value can
     * change between calls.
     */
    private fun getDefaultBackgroundColor(): Int {
        val colorMode = ReaderPreference.getColorMode(NightModeHelper.isNightMode(BaseApp.getInstance()))
        ReaderLogger.debug("ReaderRepository", "getDefaultBackgroundColor colorMode=${colorMode}")
        return ResourceColors.getColor(BaseApp.getInstance().resources, colorMode.getColorRes(), null)
    }

    private fun getDefaultTextColor(): Int {
        val colorMode = ReaderPreference.getColorMode(NightModeHelper.isNightMode(BaseApp.getInstance()))
        ReaderLogger.debug("ReaderRepository", "getDefaultTextColor colorMode=${colorMode}")
        return ResourceColors.getColor(BaseApp.getInstance().resources, colorMode.getTextColor(), null)
    }

    private fun createVoiceApiDataSource(): VoiceApiDataSource? {
        val networkController = Reader.getNetworkController()
        return networkController?.let { VoiceApiDataSource(it) }
    }

    private fun createEpubConvertDataSource(): EpubConvertDataSource? {
        val networkController = Reader.getNetworkController()
        return networkController?.let { EpubConvertDataSource(it) }
    }

    /**
     * Opening runs in stages: retrieve, resolve the asset, open, check restriction, check the
     * reading order. Each stage logs its failure and maps it to its own PublicationOpenException
     * subtype, so callers can tell which stage failed. Needs publicationRetriever to be set first,
     * or the lateinit read throws.
     */
    private suspend fun getPublicationFromUri(
        uri: Uri,
        specifiedLang: String?,
        sourceLanguage: String?,
        pdfPassword: String?
    ): Try<Publication, PublicationOpenException> {
        val publicationRetriever = publicationRetriever
        val retrieve_result = publicationRetriever.retrieve(uri)
        val retrieved = when (retrieve_result) {
            is Try.Success -> retrieve_result.value
            is Try.Failure -> {
                val retrieve_error = retrieve_result.value
                val unwrapped_retrieve_error = retrieve_error
                logStageFailure("retrieveFromStorage", unwrapped_retrieve_error)
                return Try.failure(
                    PublicationOpenException.ReadiumSourceError(
                        unwrapped_retrieve_error
                    )
                )
            }
        }
        // Set only when the retriever already prepared a streaming-compatible asset
        val compatAsset: Asset? = retrieved.asset
        // Prefer the asset the retriever already built; otherwise open the retrieved file by URL
        // with the retrieved format. A failure here returns DomainOpenError, unlike the
        // ReadiumSourceError returned when the retriever itself fails.
        val asset: Asset = compatAsset ?: run {
            val assetRetriever = appBridge.assetRetriever
            val url = retrieved.file.toUrl()
            val media_type = retrieved.format
            when (val asset_result = assetRetriever.retrieve(url, media_type)) {
                is Try.Success -> asset_result.value
                is Try.Failure -> {
                    val asset_error = asset_result.value
                    val unwrapped_error = asset_error
                    logStageFailure("assetRetriever.retrieve", unwrapped_error)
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
        val opener = appBridge.publicationOpener
        val open_result = opener.open(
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
                val open_error = open_result.value
                val unwrapped_open_error = open_error
                logStageFailure("publicationOpener.open", unwrapped_open_error)
                // Only the streaming-compatible asset from the retriever is closed here; an asset
                // fetched through assetRetriever on this path is left as it is.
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
        // A restricted publication is closed before returning, so callers never get a handle they
        // cannot read. When no protection error is reported, a generic DebugError stands in so the
        // failure still carries a cause.
        if (publication.isRestricted) {
            val err = publication.protectionError ?: DebugError("Publication is restricted.")
            publication.close()
            return Try.failure(PublicationOpenException.ReadiumFetchError(err))
        }

        // readingOrder 空校验
        ReaderLogger.debug("ReaderRepository", "publication.readingOrder.size:${publication.readingOrder.size}")
        // An empty reading order leaves nothing to navigate or speak, so the publication is closed
        // and reported as an open error instead of being returned.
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
     * The path taken from the reader state is turned into a file Uri for the media metadata. It is
     * null when there is no host, repository or state.
     */
    private fun getCurrentFileUri(): Uri? {
        val bookRepo = Reader.getReaderHost()?.getBookRepository()
        val bookId = bookRepo?.observeReaderState()?.value?.getBookCover()
        return bookId?.let { Uri.fromFile(File(it)) }
    }

    private fun getCurrentBookTitle(): String? {
        val bookRepo = Reader.getReaderHost()?.getBookRepository()
        bookRepo?.observeReaderState()?.value?.getTitle()?.let { return it }
        return null
    }

    /**
     * Builds the local, remote and offline TTS navigator factories for one publication. If any
     * factory comes back null the whole result is null, so callers either get all three or none.
     */
    private suspend fun getTtsInitData(publication: Publication, bookId: String?): TtsInitData? {
        val dataStore = getNavigatorPreferencesDataStore2(app)
        val preferencesManagerFactory: PreferencesManagerFactory<AndroidTtsPreferences> =
            AndroidTtsPreferencesManagerFactory(dataStore)
        val preferencesManager = preferencesManagerFactory.createPreferenceManager("tts_preference")
        val fileUri = getCurrentFileUri()
        val title = getCurrentBookTitle()
        val hasContentService = publication.findService(ContentService::class) != null
        val readingOrderSize = publication.readingOrder.size
        ReaderLogger.debug("ReaderRepository", "getTtsInitData start: title=$title, readingOrderSize=$readingOrderSize, hasContentService=$hasContentService, conformsToEpub=${publication.conformsTo(Publication.Profile.EPUB)}, conformsToPdf=${publication.conformsTo(Publication.Profile.PDF)}, conformsToTxt=${publication.conformsTo(Publication.Profile.TXT)}")
        // Only logs here; going on lets the factory call below confirm the null and return early.
        if (!hasContentService) {
            ReaderLogger.warn("ReaderRepository", "getTtsInitData abort: publication has no ContentService, TTS navigator factory will return null")
        }
        val initPlayerData = k_2(
            title = title,
            coverUri = fileUri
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
        // The ExoPlayer flag only chooses the playback engine for the remote TTS provider.
        val speakerEngine = if (Reader.isExoPlayerEnabled()) {
            SpeakerEngine.EXO_PLAYER
        } else {
            SpeakerEngine.MEDIA_PLAYER
        }
        // Voice id and speech rate are passed as lambdas, so each read gets the provider's current
        // value instead of the value at creation time.
        val remoteTtsFactory = TtsNavigatorFactory(
            BaseApp.getInstance(),
            publication,
            RemoteTtsEngineProvider(
                context = BaseApp.getInstance(),
                appId = Reader.getTtsAppId(),
                appKey = Reader.getTtsAppKey(),
                voiceId = { getRemoteTtsVoiceId() },
                speechRate = { getRemoteTtsSpeechRate() },
                speakerEngine = speakerEngine
            ),
            metadataProvider = k_2(
                title = title,
                coverUri = fileUri
            )
        )
        if (remoteTtsFactory == null) {
            ReaderLogger.error("ReaderRepository", "getTtsInitData abort: remote TtsNavigatorFactory is null, hasContentService=$hasContentService, speakerEngine=$speakerEngine")
            return null
        }
        // The config lambda reloads the stored offline configuration each time the engine asks for
        // it.
        val offlineTtsFactory = TtsNavigatorFactory(
            BaseApp.getInstance(),
            publication,
            OfflineTtsEngineProvider(
                context = BaseApp.getInstance(),
                voiceModelReader = { },
                config = { getOfflineTtsEngineProvider() }
            ),
            metadataProvider = k_2(
                title = title,
                coverUri = fileUri
            )
        )
        if (offlineTtsFactory == null) {
            ReaderLogger.error("ReaderRepository", "getTtsInitData abort: offline TtsNavigatorFactory is null")
            return null
        }
        ReaderLogger.debug("ReaderRepository", "getTtsInitData success: created local, remote and offline TTS navigator factories, speakerEngine=$speakerEngine")
        // An explicit bookId wins; otherwise fall back to the host's current book, which may also
        // be null.
        val resolvedBookId = bookId ?: Reader.getReaderHost()?.getBookRepository()?.getBookId()
        val preferences = TtsInitData(
            mediaService = mediaService,
            localTtsFactory = localTtsFactory,
            remoteTtsFactory = remoteTtsFactory,
            preferencesManager = preferencesManager,
            title = title,
            bookId = resolvedBookId
        )
        // offlineTtsFactory is set after construction rather than passed to the TtsInitData
        // constructor.
        preferences.offlineTtsFactory = offlineTtsFactory
        return preferences
    }

    private fun getRemoteTtsVoiceId(): String {
        return run { Reader.getVoiceIdProvider()() }
    }

    private fun getRemoteTtsSpeechRate(): Int {
        return run { Reader.getSpeechRateProvider()() }
    }

    private fun getOfflineTtsEngineProvider(): OfflineTtsConfig {
        val app = BaseApp.getInstance()
        return OfflineTtsConfigStore.load(app)
    }

    private fun injectNoteProvider() {
        ReaderLogger.debug("ReaderViewModel", "injectNoteProvider")
        Reader.getReaderHost()?.getNoteManager()?.setNoteProvider(noteProvider)
    }
}
