package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import settings.ReaderSetting

object ReaderPreference {

    private val readerEntryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")

    private val json: Json = Json { configureJson(this) }

    private var cachedSetting: ReaderSetting? = null

    private var cachedAltSetting: ReaderSetting? = null

    private var cachedFontColorAuto: Boolean? = null

    private var cachedFontColor: Int? = null

    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)

    private val mutex = Mutex()

    private var cachedDoubleSetting: Double? = null

    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun saveLockScreenTimeoutMinutes(minutes: Int) {
        getReaderPreference(BaseApp.getInstance()).edit { preferences ->
            preferences[lockScreenTimeoutMinutes] = minutes
        }
    }

    fun getFavoriteVoiceIdList(): Flow<List<String>> {
        val app = BaseApp.getInstance()
        // Emits only once both sources have emitted. The owner flow starts at null, so the first
        // list is built with a null owner.
        return combine(voicePreferenceOwnerFlow, getReaderPreference(app).data) { owner, preferences ->
            favoriteVoiceIdList(owner, preferences)
        }
    }

    suspend fun isFontColorAuto(): Boolean {
        // After the first read, the cached value is returned without reading the store again.
        cachedFontColorAuto?.let { return it }
        val value = getReaderPreference(BaseApp.getInstance()).data.first()[fontColorAuto] ?: true
        cachedFontColorAuto = value
        return value
    }

    suspend fun saveNativeClickToPage(enabled: Boolean) {
        getReaderPreference(BaseApp.getInstance()).edit { preferences ->
            preferences[nativeClickToPage] = enabled
        }
    }

    suspend fun getFirstLineIndentEnabled(): Boolean {
        return getReaderPreference(BaseApp.getInstance()).data.first()[firstLineIndentEnabled] ?: true
    }

    fun getCachedIsFontColorAuto(): Boolean {
        // Returns true until isFontColorAuto has filled the cache, matching that method's default
        // for a missing key.
        return if (cachedFontColorAuto != null) cachedFontColorAuto!! else true
    }

    suspend fun saveNativeFont(fontPath: String) {
        getReaderPreference(BaseApp.getInstance()).edit { preferences ->
            preferences[nativeFont] = fontPath
        }
    }

    suspend fun getFontColor(): Int {
        cachedFontColor?.let { return it }
        val value = getReaderPreference(BaseApp.getInstance()).data.first()[fontColor] ?: defaultNightBackgroundColor
        cachedFontColor = value
        return value
    }

    suspend fun saveFontScale(px: Float) {
        updateLegacyReaderPreferences { withFontScale(px, it) }
    }

    /**
     * Synchronously get cached font color (Java-friendly, no suspend).
     * Returns default value if not yet initialized.
     */
    fun getCachedFontColor(): Int {
        // This is defaultNightBackgroundColor until getFontColor has filled the cache.
        return if (cachedFontColor != null) cachedFontColor!! else defaultNightBackgroundColor
    }

    internal suspend fun isReaderEntryGuideCompleted(): Boolean {
        // Comparing to true makes a missing key read as not completed.
        return getReaderPreference(BaseApp.getInstance()).data.first()[readerEntryGuideCompletedKey] == true
    }

    suspend fun getFontConfigList(): List<FontConfigItem> {
        // A missing key, a null parse result and a parse failure all give an empty list, so
        // callers never see null.
        val configJson = getReaderPreference(BaseApp.getInstance()).data.first()[fontConfigList]
            ?: return emptyList()
        return try {
            MoshiProvider.fromJson<List<FontConfigItem>>(configJson) ?: emptyList()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse font config list by MoshUtil", e)
            emptyList()
        }
    }

    suspend fun isReviewRatingPromptPending(): Boolean {
        // Only the key's presence counts; any stored value, true or false, reads as pending.
        return getReaderPreference(BaseApp.getInstance()).data.first()[reviewRatingPromptPending] != null
    }

    suspend fun saveColorSetting(extra: Int) {
        updateLegacyReaderPreferences { withColorSetting(extra, it) }
    }

    suspend fun getFontPreference(language: String): String? {
        // Null when the key is absent, when the language has no entry, or when the JSON fails to
        // parse.
        val preferenceJson = getReaderPreference(BaseApp.getInstance()).data.first()[fontPreference]
            ?: return null
        return try {
            val fontMap = MoshiProvider.fromJson<Map<String, String>>(preferenceJson)
            val fontName = fontMap?.get(language)
            ReaderLogger.debug("RecentVoicesManager", "getFontPreference: language=$language, fontName=$fontName")
            fontName
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse font preference for language: $language", e)
            null
        }
    }

    fun getFontPreferenceFlow(): StateFlow<Map<String, String>> {
        val data = getReaderPreference(BaseApp.getInstance()).data
        // Each call builds a new StateFlow in its own IO scope. It emits an empty map until the
        // first read, and the store stays collected for 5 seconds after the last subscriber
        // leaves.
        return data
            .map { preferences ->
                preferences[fontPreference]?.let { MoshiProvider.fromJson<Map<String, String>>(it) } ?: emptyMap()
            }
            .stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.WhileSubscribed(5000L), emptyMap())
    }
}
