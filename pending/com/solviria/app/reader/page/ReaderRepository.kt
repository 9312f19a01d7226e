package com.solviria.app.reader.page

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
import com.solviria.app.reader.domain.PublicationRetriever
import com.solviria.app.reader.preference.LegadoTxtPreferencesManagerFactory
import com.solviria.app.reader.preference.PdfiumPreferencesManagerFactory
import com.solviria.app.reader.preference.PreferencesManagerFactory
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.readerDataStore
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.utils.CoroutineQueue
import com.solviria.app.reader.utils.extensions.resolveLanguage
import epubcfi.CfiNavigator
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
import preferences.Color
import preferences.FontFamily
import readerdata.PdfReaderInitData
import readerdata.PublicationHolder
import readerdata.TxtReaderInitData
import app.valnetro.myvoice.ValneTroService

@SuppressLint("StaticFieldLeak")
object ReaderRepository {
    private val scope = MainScope()
    /**
     * With one extra buffer slot, an emit does not suspend while a collector is busy with the
     * previous event.
     */
    private val _events = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<EncodingFallbackEvent> = _events.asSharedFlow()

    private val app = BaseApp.getInstance()
    private val appBridge = ReaderEnvironment(app)

    private val fontsProviderDelegate = lazy { createSettingsCache() }
    private val fontsProvider: FontProvider by fontsProviderDelegate

    /**
     * The flow is built from the fonts loaded on first access. No mutable handle is kept, so this
     * value stays as loaded.
     */
    val fonts = MutableStateFlow(fontsProvider.loadSavedFonts()).asStateFlow()

    private val microStyleState = MutableStateFlow<List<ReaderFont>>(emptyList())
    val microStyleFonts = microStyleState.asStateFlow()

    private val queue = CoroutineQueue()

    private val mediaService = MediaServiceFacade(app)

    private val musicStoreDelegate = lazy { BackgroundMusicStore(app, Reader.backgroundMusicDataSource()) }
    private val musicControllerDelegate = lazy {
        BackgroundMusicController(app, musicStore, scope)
    }

    /**
     * The store and controller are created only on first use. The controller pulls in the store
     * through its own initialisation.
     */
    private val musicStore by musicStoreDelegate

    private val musicController by musicControllerDelegate

    private var publicationRetriever = PublicationRetriever(
        app,
        appBridge.assetRetriever,
        appBridge.lcpService.value,
        app.cacheDir,
    )

    private var activeReader: PublicationHolder? = null
    private var currentUri: Uri? = null
    private var currentBookId: String? = null

    private val mutex = Mutex()

    private val versions = mutableMapOf<String, Long>()

    // 每次收藏操作都会为对应的 voiceId 生成一个递增版本号，并附带该 voiceId 的 Mutex。
    private data class FavoriteOperation(val version: Long, val mutex: Mutex)

    private val mutexes = mutableMapOf<String, Mutex>()

    // 保护版本号和 Mutex 映射的锁。
    private val lock = Any()

    /**
     * Each call returns a version one higher than the previous one for the same voiceId, starting
     * at 1: the first operation gets 1 and the next gets 2. The Mutex is created once per voiceId
     * and then reused, so every operation on one voice shares the same lock. The whole step runs
     * under lock so that two concurrent calls can never get the same version.
     */
    private fun nextFavoriteOperation(voiceId: String): FavoriteOperation {
        synchronized(lock) {
            val newVersion = (versions[voiceId] ?: 0L) + 1L
            versions[voiceId] = newVersion
            val voiceMutex = mutexes.getOrPut(voiceId) { Mutex() }
            return FavoriteOperation(newVersion, voiceMutex)
        }
    }

    private val _voiceTags = MutableStateFlow(VoiceTagsDTO())
    val voiceTags: StateFlow<VoiceTagsDTO> = _voiceTags.asStateFlow()

    init {
        publicationRetriever = PublicationRetriever(
            app,
            appBridge.assetRetriever,
            appBridge.lcpService.value,
            app.cacheDir,
        )
        initialize()
    }

    // 根据当前打开的出版物把解析后的 CFI 转换为 Locator。
    private val cfiLocatorResolver = object : CfiNavigator.LocatorResolver {
        // This returns null when no publication is open.
        override fun resolveLocator(parsedCfi: CFIUtil.b_2): Locator? =
            publication?.let { CFIUtil.h(it.publication, parsedCfi) }
    }

    /**
     * The voice type is matched without regard to case, so "clone" and "Clone" also count.
     */
    private fun isCloneVoice(it: VoiceDetailDTO): Boolean =
        it.voiceType.equals("CLONE", true)

    private fun voiceIdOf(it: VoiceDetailDTO) = it.voiceId

    private suspend fun openPdf(
        publication: Publication,
        initialLocator: Locator?,
        bookId: String,
        pdfPassword: String?,
    ): Try<PdfReaderInitData, PublicationOpenException> {
        val navigatorFactory = PdfNavigatorFactory(
            publication,
            org.readium.adapter.pdfium.navigator.x_2(password = pdfPassword),
        )
        val ttsInitData = prepareTtsInitData(publication, bookId)
        val preferencesManagerFactory: PreferencesManagerFactory<PdfiumPreferences> =
            PdfiumPreferencesManagerFactory(app.readerDataStore)
        // This runs on every PDF open and replaces the saved page and background colours with the
        // current theme's. Other saved PDF settings are copied unchanged.
        val preferencesManager = preferencesManagerFactory.createPreferenceManager("user_setting_preference_pdf")
        // 页面颜色取自当前阅读主题
        val readTheme = ReaderPreference.getReadTheme(NightModeHelper.getNightMode(BaseApp.getInstance())).palette
        val themePageColor = ResourcesCompat.getColor(BaseApp.getInstance().resources, readTheme.pageColorRes, null)
        val preferences = preferencesManager.preferences.value.copy(
            pageColor = Color(themePageColor),
            backgroundColor = Color(getDefaultBackgroundColor()),
        )
        preferencesManager.setPreferences(preferences)
        return Try.success(
            PdfReaderInitData(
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

    private suspend fun openTxt(
        publication: Publication,
        initialLocator: Locator?,
        bookFilePath: String,
        bookId: String,
    ): Try<TxtReaderInitData, PublicationOpenException> {
        val preferencesManagerFactory: PreferencesManagerFactory<LegadoTxtPreferences> =
            LegadoTxtPreferencesManagerFactory(app.readerDataStore)
        val preferencesManager = preferencesManagerFactory.createPreferenceManager("user_setting_preference_epub")
        // This is null when no language is resolved or no font is saved for it. Both cases fall
        // back to the default font.
        val savedFontName = publication.resolveLanguage(bookFilePath)?.let { language ->
            ReaderPreference.getFontNameForLanguage(language)
        }
        ReaderLogger.debug("ReaderRepository", "savedFontName $savedFontName")
        // 有保存的字体时使用该字体，否则使用默认字体
        if (savedFontName != null) {
            val value = preferencesManager.preferences.value
            preferencesManager.setPreferences(
                value.copy(
                    fontFamily = FontFamily(savedFontName),
                    accentColor = Color(getDefaultAccentColor()),
                    textColor = Color(getDefaultTextColor()),
                ),
            )
        } else {
            val value = preferencesManager.preferences.value
            preferencesManager.setPreferences(
                value.copy(
                    fontFamily = FontFamily.DEFAULT,
                    accentColor = Color(getDefaultAccentColor()),
                    textColor = Color(getDefaultTextColor()),
                ),
            )
        }
        val navigatorFactory = org.readium.r2.navigator.txt.f_2(
            publication,
            org.readium.adapter.txtlegado.navigator.h_2(context = app.applicationContext),
        )
        val ttsInitData = prepareTtsInitData(publication, bookId)
        return Try.success(
            TxtReaderInitData(
                publication,
                initialLocator,
                preferencesManager,
                navigatorFactory,
                ttsInitData,
                mediaService,
            ),
        )
    }

    private suspend fun savePublicVoices(publicVoices: List<RemoteVoice>) {
        // 语音偏好同时保存公共音色和克隆音色，以 engine 为键。
        val voicePreferences = buildMap {
            // Entries are keyed by engine, and put replaces an earlier entry with the same key. A
            // later public voice for the same engine therefore wins over an earlier one.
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
            // Clone voices are added after the public ones. When a clone ttsId equals a public
            // engine key, the clone entry replaces the public one.
            ServiceLocator.get(ValneTroService::class.java).cloneVoices.value.forEach { voice ->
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

    private suspend fun saveRecentVoices(recentVoices: List<VoiceDetailDTO>) {
        ReaderPreference.setRecentEngineVoices(
            engines = recentVoices.mapNotNull { it.voiceEngine?.takeIf(String::isNotBlank) },
            createdTimestampsByEngine = recentVoices.mapNotNull { recentVoice ->
                val engine = recentVoice.voiceEngine?.ifBlank { null } ?: return@mapNotNull null
                // A missing addedAt is stored as 0. In toMap, a later entry for a repeated engine
                // replaces the earlier one.
                engine to (recentVoice.addedAt ?: 0L)
            }.toMap(),
        )
    }

    private fun getDefaultBackgroundColor(): Int =
        0x33007BFF

}
