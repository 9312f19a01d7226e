package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.OnlineBookSource
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.ReaderEnvironment
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.network.response.VoiceDetailDTO
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.preference.EpubPreferencesManagerFactory
import com.solviria.app.reader.preference.PreferencesManagerFactory
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.epubPreferencesDataStore
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.utils.extensions.fontPreferenceKey
import engine.LegadoEngineHost
import app.reader.font.FontProvider
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import logging.AppLog
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.toDebugDescription
import readerdata.EpubReaderSession
import readerdata.NativeBookRegistry
import readerdata.NativeReaderSession
import readerdata.ReaderSession
import readerdata.ReaderVoiceState
import app.service.locator.ServiceLocator
import styles.Color
import styles.FontFamily
import voice.FavoriteVoiceService

object ReaderRepository {
    private var currentSession: ReaderSession? = null
    private var currentBookUri: Uri? = null
    private var currentBookId: String? = null
    private val scope = MainScope()
    /**
     * One slot of extra buffer lets tryEmit from the native callback succeed without suspending;
     * if a collector is slow and the slot is full, the event is dropped rather than blocking the
     * engine thread.
     */
    private val _encodingFallbackEvents = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)
    private val encodingFallbackEvents: SharedFlow<EncodingFallbackEvent> = _encodingFallbackEvents.asSharedFlow()
    private val app = BaseApp.getInstance()
    private val environment = ReaderEnvironment(app)
    private val fontProvider: FontProvider by lazy { createFontProvider() }
    /**
     * Reading fontProvider here forces the lazy provider during object initialisation, so the
     * system font list is a snapshot taken once and never refreshed.
     */
    private val systemFonts: StateFlow<List<ReaderFont>> = MutableStateFlow(fontProvider.fonts).asStateFlow()
    private val _importedFonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    private val importedFonts: StateFlow<List<ReaderFont>> = _importedFonts.asStateFlow()
    private val mediaService = MediaServiceFacade(app)
    private val favoriteMutex = Mutex()
    private val favoriteMutexes = mutableMapOf<String, Mutex>()
    private val favoriteVersions = mutableMapOf<String, Long>()
    private val favoriteLock = Any()
    private val voiceTags: StateFlow<VoiceTagsDTO> = _voiceTags.asStateFlow()

    /**
     * Pairs a version with the per-key mutex, so a caller can tell whether a newer operation on
     * the same key has started since it took the lock.
     */
    private data class FavoriteOperation(val version: Long, val mutex: Mutex)

    private fun installNativeEngineHost() {
        AppLog.d("NativeBoot", "installNativeEngineHost: begin")

        // Registers the local book stream, the image provider and the TXT encoding fallback with the native engine.
        val localBook = LocalBookProvider()
        // The callbacks are registered before the CSS override pipeline is installed.
        LegadoEngineHost.configure(
            localBookStream = localBook,
            imageProvider = EpubImageProvider,
            txtEncodingFallbackCallback = { bookUrl, bestGuess, confidence ->
                onTxtEncodingGuess(bookUrl, bestGuess, confidence)
            },
        )
        LegadoEngineHost.installCssOverridePipeline()

        AppLog.d("NativeBoot", "installNativeEngineHost: done, LegadoEngineHost.localBookStream + imageProvider + txtEncodingFallbackCallback + cssOverridePipeline installed")
    }

    private fun onTxtEncodingGuess(bookUrl: String, bestGuess: String, confidence: Int) {
        AppLog.d("NativeBoot", "txtEncodingFallbackCallback: bookUrl=$bookUrl bestGuess=$bestGuess confidence=$confidence")
        // tryEmit never suspends, so this is callable from a non-coroutine native callback; a
        // false return (full buffer) is ignored.
        _encodingFallbackEvents.tryEmit(EncodingFallbackEvent(bookUrl, bestGuess, confidence))
    }

    private fun logError(stage: String, error: Error) {
        AppLog.e("ReaderRepository", "$stage failed:\n${error.toDebugDescription()}")
    }

    private suspend fun openEpub(
        publication: Publication,
        initialLocator: Locator?,
        bookFilePath: String?,
        bookId: String?
    ): Try<EpubReaderSession, PublicationOpenException> {
        val factory: PreferencesManagerFactory<EpubPreferences> =
            EpubPreferencesManagerFactory(app.epubPreferencesDataStore)
        val preference = factory.createPreferenceManager("user_setting_preference_epub")

        // The font key depends on the publication and its file path; with no key, no saved font is
        // looked up and the default family is used.
        val fontKey = publication.fontPreferenceKey(bookFilePath)
        val savedFontName = fontKey?.let { ReaderPreference.getFontName(it) }
        AppLog.d("ReaderRepository", "savedFontName $savedFontName")
        // Both branches re-apply the theme colours on every open, so a theme change since the last
        // session is picked up; only the font choice differs.
        if (savedFontName != null) {
            val newPreferences = preference.preferences.value.copy(
                backgroundColor = Color(themeBackgroundColor()),
                textColor = Color(themeTextColor()),
                fontFamily = FontFamily(savedFontName)
            )
            preference.setPreferences(newPreferences)
        } else {
            val newPreferences = preference.preferences.value.copy(
                fontFamily = FontFamily.DEFAULT,
                backgroundColor = Color(themeBackgroundColor()),
                textColor = Color(themeTextColor())
            )
            preference.setPreferences(newPreferences)
        }

        val navigatorFactory = EpubNavigatorFactory(publication)
        val voiceState = loadVoiceState(publication, bookId)

        return Try.success(
            EpubReaderSession(publication, initialLocator, preference, navigatorFactory, voiceState, mediaService)
        )
    }

    private suspend fun saveFavoriteVoices(favoriteVoices: List<VoiceDetailDTO>) {
        // Only valid favourites contribute keys, and the set collapses duplicates; an empty input
        // clears the stored keys.
        val keys = favoriteVoices.asSequence()
            .filter { isFavoriteVoiceValid(it) }
            .map { favoriteVoiceKey(it) }
            .toSet()
        ServiceLocator.get(FavoriteVoiceService::class.java).setFavoriteVoiceKeys(keys)

        // Blank or null engine names are dropped, so this list may be shorter than the input and
        // can hold duplicates.
        val voiceEngines = favoriteVoices.mapNotNull { dto ->
            dto.voiceEngine?.takeUnless { it.isBlank() }
        }

        // When two favourites share an engine name, toMap keeps the last one's addedAt; a missing
        // addedAt is stored as 0.
        val voiceAddedAtMap = favoriteVoices.mapNotNull { dto ->
            dto.voiceEngine?.takeUnless { it.isBlank() }?.let { it to (dto.addedAt ?: 0L) }
        }.toMap()

        ReaderPreference.saveFavoriteVoiceEngines(voiceEngines, voiceAddedAtMap)
    }

    private suspend fun openNative(
        publication: Publication,
        initialLocator: Locator?,
        bookFilePath: String?,
        bookId: String?,
        bookFormat: BookFormat,
        onlineBookSource: OnlineBookSource?,
    ): Try<NativeReaderSession, PublicationOpenException> {
        AppLog.d("ReaderRepository", "openNative bookFormat=$bookFormat path=$bookFilePath")
        // Existence and size are gathered only for logging; a missing file does not stop the
        // session from being created.
        val exists = bookFilePath?.let { File(it).exists() } ?: false
        // A size of -1 means either no path or that reading the length threw.
        val size = bookFilePath?.let { runCatching { File(it).length() }.getOrDefault(-1L) } ?: -1L
        val initLocatorHref = initialLocator?.href
        AppLog.d("NativeBoot", "openNative bookFormat=$bookFormat path=$bookFilePath exists=$exists size=$size initLocator=$initLocatorHref")
        // A null or blank path is only warned about; the session is still returned successfully.
        if (bookFilePath.isNullOrBlank()) {
            AppLog.w("NativeBoot", "openNative bookFilePath is null/blank — NativeNavigatorFragment will skip initReadBook silently")
        } else if (!exists) {
            AppLog.w("NativeBoot", "openNative bookFilePath does NOT exist on disk: $bookFilePath")
        }

        val voiceState = loadVoiceState(publication, bookId)

        // Book id falls back from the caller's id to the publication-derived value, then to the
        // file path; with no path it becomes an empty string, so every such book shares one
        // registry key.
        val resolvedBookId = bookId ?: publication.o().g() ?: bookFilePath.orEmpty()
        val bookKey = NativeBookRegistry.getInstance().keyFor(resolvedBookId)
        val nativeOnlineChapterSource = onlineBookSource?.let { src ->
            NativeOnlineChapterSource(resolvedBookId, src)
        }

        return Try.success(
            NativeReaderSession(
                publication,
                initialLocator,
                voiceState,
                mediaService,
                bookFormat,
                bookKey,
                bookFilePath,
                nativeOnlineChapterSource,
            )
        )
    }

    suspend fun ragBuild(bookId: String): com.solviria.app.core.model.Result<Any> {
        // A missing data source is reported as an error result instead of throwing.
        return ragBuildDataSource?.ragBuild(bookId)
            ?: com.solviria.app.core.model.Result.Error(Exception("ragBuildDataSource is null"))
    }

    suspend fun getRemoteVoices(): List<RemoteVoice> = ReaderPreference.getRemoteVoices()
}
