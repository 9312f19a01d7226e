package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import app.log.ReaderLogger
import app.model.ReaderTheme
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.tts.TtsLoopPlaybackMode
import com.solviria.app.reader.translation.TranslationConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json as Json2

object ReaderPreference {
    suspend fun saveBookReadingMode(bookKey: String, readingMode: ReadingMode) {
        val context = BaseApp.getInstance()
        val key = bookReadingModeKey(bookKey)

        // Stores the enum ordinal, so reordering or inserting ReadingMode entries changes what
        // previously saved values decode to.
        getReaderPreference(context).edit { preferences ->
            preferences[key] = readingMode.ordinal
        }
        // The per-book value is written first, then the same mode is also saved as the general
        // reading mode.
        saveReadingMode(readingMode)
    }

    suspend fun saveTimeBatteryEnabled(enabled: Boolean) {
        getReaderPreference(BaseApp.getInstance()).edit { preferences ->
            preferences[timeBatteryEnabledKey] = enabled
        }
    }

    suspend fun getBookConvertBeginTime(uriString: String): Long {
        // The key is the prefix name joined with the raw URI string; a book with nothing stored
        // reads as 0L.
        val key = longPreferencesKey(getConvertBeginTime().name + uriString)
        val prefs = getReaderPreference(BaseApp.getInstance()).data.first()
        return prefs[key] ?: 0L
    }

    suspend fun getRecentFontColors(): List<Int> {
        val jsonStr = getReaderPreference(BaseApp.getInstance())
            .data
            .first()[getRecentFontColorsKey()] ?: return emptyList()
        // Malformed stored JSON is logged and treated as no recent colors rather than thrown.
        return runCatching {
            Json2.decodeFromString<List<Int>>(jsonStr)
        }.getOrElse { e ->
            ReaderLogger.error("RecentVoicesManager", "getRecentFontColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveBookTranslationConfig(bookId: String, config: TranslationConfig, context: Context) {
        // A blank id would collapse the key to the bare prefix, which every book would then share,
        // so the save is skipped.
        if (bookId.isBlank()) return
        // The stored config is read inside the same edit transaction, so the read, merge and write
        // happen as one step.
        getReaderPreference(context).edit { preferences ->
            val key = stringPreferencesKey(getBookTranslationConfigKey().name + bookId)
            val existing = BookTranslationConfig.fromJson(preferences[key])
            // Null fields in the incoming config keep the stored value, so a partial config never
            // clears the other settings.
            val newConfig = BookTranslationConfig(
                translateModel = config.translateModel ?: existing.translateModel,
                enableInsertTags = config.enableInsertTags ?: existing.enableInsertTags,
                insertTagsFromTts = config.insertTagsFullText ?: existing.insertTagsFromTts,
                autoTranslateNewFile = config.autoTranslateNewFile ?: existing.autoTranslateNewFile
            )
            preferences[key] = newConfig.toJson()
        }
    }

    suspend fun saveTtsDisplaySettings(state: TtsDisplaySettingsUiState) {
        getReaderPreference(BaseApp.getInstance()).edit { preferences ->
            preferences[ttsDisplaySettingsKey] = json.encodeToString(state)
        }
    }

    suspend fun getBookLoopPlaybackMode(bookKey: String): TtsLoopPlaybackMode {
        val prefs = getReaderPreference(BaseApp.getInstance()).data.first()
        val modeValue = prefs[stringPreferencesKey("book_tts_loop_playback_mode_$bookKey")]
        return TtsLoopPlaybackMode.fromValue(modeValue)
    }

    suspend fun getRecentTtsHighlightColors(): List<TtsCustomHighlightColor> {
        val prefs = getReaderPreference(BaseApp.getInstance()).data.first()
        return parseTtsCustomHighlightColors(prefs[getRecentTtsHighlightColorsKey()])
    }

    suspend fun saveTtsHighAudioQualitySelected(selected: Boolean) {
        getReaderPreference(BaseApp.getInstance()).edit { preferences ->
            preferences[ttsHighAudioQualitySelectedKey] = selected
        }
    }

    suspend fun getBookOpenMode(bookId: String): Boolean {
        val context = BaseApp.getInstance()
        val key = booleanPreferencesKey(getBookOpenModeKey().name + bookId)
        val savedMode = getReaderPreference(context).data.first()[key]
        // A book with no saved mode defaults to false.
        val useEpub = savedMode ?: false
        ReaderLogger.info(
            "RecentVoicesManager",
            "getBookOpenMode: uriHash=${bookId.hashCode().toUInt().toString(16)}, savedMode=$savedMode, useEpub=$useEpub"
        )
        return useEpub
    }

    suspend fun getRemoteVoiceList(): List<RemoteVoice> {
        val jsonStr = getReaderPreference(BaseApp.getInstance())
            .data
            .first()[getRemoteVoiceListKey()] ?: return emptyList()
        // A parse failure or a null result both fall back to an empty list.
        var voices: List<RemoteVoice> = try {
            MoshiProvider.fromJson<List<RemoteVoice>>(jsonStr) ?: emptyList()
        } catch (e: Exception) {
            ReaderLogger.exception("RecentVoicesManager", "Failed to parse remote voice list by MoshUtil", e)
            emptyList()
        }
        val baseUrl = Reader.baseUrlProvider()
        ReaderLogger.debug("RecentVoicesManager", "getRemoteVoiceList: baseUrl=$baseUrl")
        // Voices of the yunjiaxin engine are hidden when this host is in use
        if (baseUrl.contains("bookapp.example")) {
            ReaderLogger.debug("RecentVoicesManager", "getRemoteVoiceList: remove yunjiaxin")
            voices = voices.filter { !it.voiceEngine.contains("yunjiaxin") }
        } else {
            ReaderLogger.debug("RecentVoicesManager", "getRemoteVoiceList: no need to remove yunjiaxin")
        }
        return voices
    }

    private var colorMode: ReaderTheme? = null

    private var nightColorMode: ReaderTheme? = null

    private var cachedFlag: Boolean? = null

    private var cachedInteger: Int? = null

    private var cachedDouble: Double? = null

    private val entryGuideCompletedKey: Preferences.Key<Boolean> =
        booleanPreferencesKey("reader_entry_guide_completed")

    private val json: Json2

    private val readerErrorTypesKey: Preferences.Key<String> =
        stringPreferencesKey("reader_error_types")

    private val mutex: Mutex

    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(
        value = null
    )

    init {
        // Stored JSON with fields unknown to the current classes still decodes instead of failing.
        json = Json2 {
            ignoreUnknownKeys = true
        }

        mutex = Mutex()
    }
}
