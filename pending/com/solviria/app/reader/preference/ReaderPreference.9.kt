package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.local.PendingRecentVoice
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import app.reader.settings.ReaderSettingsMapper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme

object ReaderPreference {

    private var colorMode: ReaderTheme? = null

    private var nightColorMode: ReaderTheme? = null

    private var cachedFlag: Boolean? = null

    private var cachedIntValue: Int? = null

    private val readerEntryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")

    /**
     * Stored JSON with extra fields still decodes.
     */
    private val jsonFile = Json { ignoreUnknownKeys = true }

    private val mutex = Mutex()

    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    // Last text scale factor saved by setTextScale.
    private var cachedTextScale: Double? = null

    // Current voice preference owner, readable synchronously.
    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)

    suspend fun clearPendingFavoriteVoiceOperations(
        ownerKey: String,
        operations: List<PendingFavoriteVoiceOperation>,
    ) {
        // An empty list returns before touching the stored account state.
        if (operations.isEmpty()) {
            return
        }
        // A set removes duplicates and gives fast membership checks.
        val set = operations.toSet()
        updateVoicePreferenceAccount(ownerKey) { state -> removePendingFavoriteOperations(set, state) }
    }

    fun getOwnerState(): VoicePreferenceOwner? {
        return voicePreferenceOwnerFlow.value
    }

    suspend fun getListeningTime(): ListeningTime? {
        // A missing key, a parse failure, or a zero or negative startTime or listeningTime all
        // yield null. A blank type is read as "standard".
        val json = BaseApp.getInstance().dataStore.data.first()[listeningTimeKey] ?: return null
        return try {
            MoshiProvider.fromJson<ListeningTime>(json)
                ?.let { it.copy(type = if (it.type.isBlank()) "standard" else it.type) }
                ?.takeIf { it.startTime > 0L && it.listeningTime > 0L }
        } catch (e: Exception) {
            ReaderLogger.exception("RecentVoicesManager", "Failed to parse listeningTime preference", e)
            null
        }
    }

    suspend fun setTextJustify(justify: Boolean) {
        updateLegacyReaderPreferences { current -> withTextAlign(justify, current) }
    }

    suspend fun getLockScreenTimeoutMinutes(): Int {
        // -1 means no timeout has been stored.
        return BaseApp.getInstance().dataStore.data.first()[lockScreenTimeoutMinutesKey] ?: -1
    }

    suspend fun clearPendingRecentVoices(ownerKey: String, voices: List<PendingRecentVoice>) {
        if (voices.isEmpty()) {
            return
        }
        val set = voices.toSet()
        updateVoicePreferenceAccount(ownerKey) { state -> removePendingRecentVoices(set, state) }
    }

    fun getLockScreenTimeoutMinutesFlow(): Flow<Int> {
        return BaseApp.getInstance().dataStore.data.map { it[lockScreenTimeoutMinutesKey] ?: -1 }
    }

    suspend fun removeVoiceId(voiceName: String) {
        updateVoicePreferenceAccountForOwner { state -> removeRecentVoiceId(voiceName, state) }
        ReaderLogger.info("RecentVoicesManager", "removeVoiceId:$voiceName")
    }

    suspend fun setTextScale(sp: Int, exactFactor: Double?) {
        // An explicit factor takes priority over converting sp.
        val targetEm = exactFactor ?: ReaderSettingsMapper.textSizeSpToEm(sp)
        // Cached before the write so getTextScale sees it right away. It stays null until the
        // first call.
        cachedTextScale = targetEm
        updateLegacyReaderPreferences { current -> withFontScale(targetEm, current) }
    }

    suspend fun getNativeClickToPage(): Boolean {
        return BaseApp.getInstance().dataStore.data.first()[nativeClickToPageKey] ?: true
    }

    fun getTextScale(): Double? = cachedTextScale

    /**
     * The theme is reduced to its base before use, and one of three paths applies: a custom
     * background image, no background image, or a built-in background image.
     */
    suspend fun savePdfColorModeForNonPdf(colorMode: ReaderTheme) {
        val base = colorMode.toBaseTheme()
        val customState = getCustomBackgroundImageState()
        if (customState.hasHref()) {
            // Clearing renderedHref and taking color and source from the base theme ties the
            // custom image to the new theme.
            val nextState = customState.copy(
                renderedHref = "",
                baseColor = resolveColorModeBackground(base),
                baseColorSource = resolveBaseColorSource(base),
            )
            saveCustomBackgroundImageState(nextState)
            savePdfColorMode(base)
            return
        }
        val currentHref = getBackgroundImageHref()
        if (currentHref == null) {
            val context = BaseApp.getInstance()
            // The in-memory modes change before the DataStore write, so they can differ from disk
            // if the edit fails. Day and night get the same theme.
            this.colorMode = base
            this.nightColorMode = base
            context.dataStore.edit { pref ->
                pref[pdfColorModeKey] = jsonFile.encodeToString(base)
                pref[pdfNightColorModeKey] = jsonFile.encodeToString(base)
                // Both night-mode flags are turned off, so the single theme applies everywhere.
                pref[pdfUseNightModeKey] = false
                pref[useNightModeKey] = false
            }
            return
        }
        // The existing image path is rebuilt for the new base theme.
        val newHref = buildBackgroundImagePath(currentHref, base)
        saveBackgroundImage(base, newHref)
        savePdfColorMode(base)
    }

    fun decodeTtsDisplaySettings(json: String?): TtsDisplaySettingsUiState {
        // Null or malformed JSON falls back to default settings rather than failing.
        if (json == null) {
            return TtsDisplaySettingsUiState()
        }
        return try {
            jsonFile.decodeFromString(TtsDisplaySettingsUiState.serializer(), json)
        } catch (e: Throwable) {
            ReaderLogger.error("RecentVoicesManager", "decodeTtsDisplaySettings error: ${e.message}")
            TtsDisplaySettingsUiState()
        }
    }

    suspend fun getNativeOneHandedMode(): Boolean {
        return BaseApp.getInstance().dataStore.data.first()[nativeOneHandedModeKey] ?: false
    }
}
