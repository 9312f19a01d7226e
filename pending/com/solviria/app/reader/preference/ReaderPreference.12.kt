package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.tts.TtsLoopPlaybackMode
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import backgroundmusic.BackgroundMusicSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme

object ReaderPreference {

    private var cachedDayTheme: ReaderTheme? = null
    private var cachedNightTheme: ReaderTheme? = null
    private var cachedEnabled: Boolean? = null
    private var cachedIntValue: Int? = null
    private var cachedDoubleValue: Double? = null

    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    private val json = Json { configureJson(this) }
    private val voicePreferenceOwnerState = MutableStateFlow<VoicePreferenceOwner?>(null)
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun saveBookConvertBeginTime(uriString: String, time: Long) {
        val context = BaseApp.instance
        // The key name is suffixed with the URI, so each book keeps its own begin time.
        val key = longPreferencesKey(convertBeginTime.name + uriString)
        getReaderPreference(context).edit { it[key] = time }
    }

    suspend fun saveShowChapterTitleEnabled(enabled: Boolean) {
        getReaderPreference(BaseApp.instance).edit { it[showChapterTitleEnabled] = enabled }
    }

    suspend fun getBackgroundImageHref(): String? =
        getReaderPreference(BaseApp.instance).data.first()[backgroundImageHref]

    suspend fun getReadingTime(): Long? =
        getReaderPreference(BaseApp.instance).data.first()[readingTime]

    suspend fun saveBookLoopPlaybackMode(bookKey: String, mode: TtsLoopPlaybackMode) {
        getReaderPreference(BaseApp.instance).edit {
            // The enum is stored by name under a per-book key. Renaming a constant orphans the
            // stored values.
            it[stringPreferencesKey(bookLoopPlaybackMode.name + bookKey)] = mode.name
        }
    }

    suspend fun saveSwitchAiLayoutRemind(dontRemind: Boolean) {
        getReaderPreference(BaseApp.instance).edit { it[switchAiLayoutRemind] = dontRemind }
    }

    suspend fun getBackgroundImageHrefForAppearance(isNight: Boolean): String? {
        val href = getBackgroundImageHref() ?: return null
        val imageState = getCustomBackgroundImageState()

        // With a custom image set, the stored href is used as it is.
        if (imageState.hasHref()) return href

        val backgroundChoice = getAppearance(isNight)
        // Only bundled images whose name contains "_one." or "_two." are re-toned to match the
        // theme. Any other href is returned as it is.
        val suffix = if (href.contains("_one.")) {
            "one"
        } else if (href.contains("_two.")) {
            "two"
        } else {
            return href
        }

        // The custom colour is checked before colorMode, so it wins over the theme. Unknown modes
        // fall back to "white".
        val tone = when {
            backgroundChoice.hasCustomBackgroundColor() -> {
                // The `!!` relies on the hasCustomBackgroundColor() check in the line just above.
                if (CustomBackgroundImageProcessor.isDarkColor(backgroundChoice.customBackgroundColor!!)) "black" else "white"
            }
            backgroundChoice.colorMode == ReaderTheme.DarkTheme -> "black"
            backgroundChoice.colorMode == ReaderTheme.YellowTheme -> "yellow"
            backgroundChoice.colorMode == ReaderTheme.GreenTheme -> "green"
            backgroundChoice.colorMode == ReaderTheme.BlueTheme -> "blue"
            else -> "white"
        }

        // Example: "…_two.webp" under YellowTheme with no custom colour gives
        // "background/ic_reader_bg_image_yellow_two.webp".
        return "background/ic_reader_bg_image_${tone}_${suffix}.webp"
    }

    suspend fun getRecentCustomBackgroundColors(): List<Int> {
        val json = getReaderPreference(BaseApp.instance).data.first()[recentCustomBackgroundColors]
            ?: return emptyList()
        return try {
            // Malformed JSON or any other failure is logged and gives an empty list instead of
            // throwing.
            Json.decodeFromString<List<Int>>(json)
        } catch (e: Throwable) {
            ReaderLogger.error("RecentVoicesManager", "getRecentCustomBackgroundColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveBookOpenMode(uriString: String, useEpub: Boolean) {
        val context = BaseApp.instance
        val key = booleanPreferencesKey(bookOpenModeKeys.name + uriString)
        getReaderPreference(context).edit { it[key] = useEpub }
        // Only a hex hash of the URI is logged. For example, a hashCode of -1 prints as
        // "ffffffff".
        ReaderLogger.info("RecentVoicesManager", "saveBookOpenMode: uriHash=${uriString.hashCode().toUInt().toString(16)}, useEpub=$useEpub")
    }

    suspend fun saveSwitchOriginLayoutRemind(dontRemind: Boolean) {
        getReaderPreference(BaseApp.instance).edit { it[switchOriginLayoutRemind] = dontRemind }
    }

    fun getBackgroundMusicSettingsFlow(
        context: Context
    ): Flow<BackgroundMusicSettings> = getReaderPreference(context).data.map { preferences ->
        preferences.toBackgroundMusicSettings()
    }

    suspend fun getRecentCustomBackgroundImages(): List<BackgroundImageState> {
        val context = BaseApp.instance
        val json = getReaderPreference(context).data.first()[recentCustomBackgroundImages]
            ?: return emptyList()
        return try {
            // Each state is clamped and gets its base colour resolved before filtering. Entries
            // without an href are dropped, so the result can be shorter than what was stored.
            val states = Json.decodeFromString<List<BackgroundImageState>>(json)
            states.map { state ->
                withResolvedBaseColorForSource(state.clamped(), context)
            }.filter { it.hasHref() }
        } catch (e: Throwable) {
            ReaderLogger.error("RecentVoicesManager", "getRecentCustomBackgroundImages error: ${e.message}")
            emptyList()
        }
    }
}
