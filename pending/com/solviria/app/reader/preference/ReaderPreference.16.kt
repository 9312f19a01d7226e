package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.core.utils.TypeToken
import app.model.ReaderTheme
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.squareup.moshi.Moshi

import java.lang.reflect.ParameterizedType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object ReaderPreference {

    private const val CUSTOM_BACKGROUND_MAX_COUNT = 5
    private var colorModeState: ReaderTheme? = null
    private var nightColorModeState: ReaderTheme? = null
    private var cachedBooleanState: Boolean? = null
    private var cachedIntState: Int? = null
    private var cachedDoubleState: Double? = null
    private val ENTRY_GUIDE_COMPLETED: Preferences.Key<Boolean> =
        booleanPreferencesKey("reader_entry_guide_completed")
    private val json: Json = Json { ignoreUnknownKeys = true }
    private val appearanceMigrationMutex = Mutex()
    val READER_ERROR_TYPES: Preferences.Key<String> = stringPreferencesKey(
        "reader_error_types"
    )

    suspend fun saveCustomBackgroundImageState(background: BackgroundImageState) {
        ensureAppearanceMigration()
        val appContext = BaseApp.getInstance()
        val normalized = withResolvedBaseColorForSource(background.clamped(), appContext)
        // The history is read before the edit below, so the entry with the new file name is
        // dropped here and put back at the front. Each file name then appears at most once.
        val history =
            getRecentCustomBackgroundImages()
                .filterNot { it.fileName == normalized.fileName }
        // Newest first, capped at CUSTOM_BACKGROUND_MAX_COUNT. With five stored and a new file
        // name, the oldest drops off. Re-saving an existing file name moves it to the front and
        // keeps the count.
        val updatedHistory =
            (listOf(normalized) + history).take(CUSTOM_BACKGROUND_MAX_COUNT)
        // The current state is written first. The history list is a separate write, so the two do
        // not change together.
        appContext.readerDataStore.edit { preferences ->
            with(CustomBackgroundImageStateCodec) {
                preferences.putState(normalized)
            }
        }
        withContext(Dispatchers.IO) {
            saveDisplayedCustomBackgroundImages(appContext, updatedHistory)
        }
    }

    suspend fun setImportedFontList(fonts: List<ReaderFont>) {
        val appContext = BaseApp.getInstance()
        // Newest imports come first. The stored order is the order callers get back.
        val sortedFonts = fonts.sortedWith(compareByDescending { it.importedAt })
        var json = ""
        try {
            val moshi: Moshi = MoshiProvider.moshi
            // The anonymous subclass keeps the full generic list type for Moshi.
            val type =
                (object : TypeToken<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments
                    .first()
            json = moshi.adapter<List<ReaderFont>>(type).indent("").toJson(sortedFonts)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        appContext.readerDataStore.edit { preferences ->
            preferences[ReaderFontJsonKey.IMPORTED_FONTS] = json
        }
    }

    /**
     * False until a value has been saved.
     */
    suspend fun getConvertRemind(): Boolean =
        BaseApp
            .getInstance()
            .readerDataStore
            .data
            .first()[SIMPLIFY_CONVERT_REMIND] ?: false

    suspend fun getTtsDisplaySettings(): TtsDisplaySettingsUiState =
        decodeTtsDisplaySettings(
            BaseApp
                .getInstance()
                .readerDataStore
                .data
                .first()[TTS_DISPLAY_SETTINGS_JSON]
        )

    suspend fun saveEmotionEnhancementEnabled(enabled: Boolean) {
        BaseApp
            .getInstance()
            .readerDataStore
            .edit { preferences ->
                preferences[EMOTION_ENHANCEMENT_ENABLED] = enabled
            }
    }

    data class ReaderAppearance(
        val colorMode: ReaderTheme,
        val customBackgroundColor: Int? = null
    ) {
        val hasCustomBackgroundColor: Boolean
            get() = customBackgroundColor != null
    }

    data class ListeningTimePreference(
        val startTime: Long = 0,
        val listeningTime: Long = 0,
        val type: String = "standard"
    )
}
