package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.page.bean.ReadingMode
import config.ReaderConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import app.log.ReaderLogger

object ReaderPreference {
    private val entryGuideCompletedKey =
        booleanPreferencesKey("reader_entry_guide_completed")
    private val json = Json { ignoreUnknownKeys = true }
    private var cachedConfig: ReaderConfig? = null
    private var pendingConfig: ReaderConfig? = null
    private var cachedBooleanValue: Boolean? = null
    private var cachedIntValue: Int? = null
    private val voicePreferenceOwner = MutableStateFlow<VoicePreferenceOwner?>(null)
    private val mutex = Mutex()
    private var cachedDoubleValue: Double? = null
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun clearListeningTime() {
        BaseApp.getInstance().getReaderPreference().edit { preferences ->
            preferences.clearListeningTimeEdit()
        }
        ReaderLogger.debug("RecentVoicesManager", "clearListeningTime")
    }

    internal suspend fun removeMatchingPendingFavoriteOperations(
        voiceId: String,
        voiceType: VoicePreferenceType,
    ) {
        getPendingFavoriteOperations().forEach { batch ->
            val matching = batch.items.filter { operation ->
                operation.voiceId == voiceId && operation.voiceType == voiceType
            }
            replacePendingFavoriteOperations(batch.ownerKey, matching)
        }
        // Runs once, after every pending batch has been rewritten.
        clearVoicePreferenceCachesIfEmpty()
    }

    suspend fun setFontSizeDp(dp: Int) {
        // A zero or negative size stores null, which clears the setting instead of saving an
        // unusable size.
        updateLegacyReaderPreferences { preferences ->
            preferences.copy(fontSizeDp = dp.takeIf { it > 0 })
        }
    }

    suspend fun clearReadingTime() {
        BaseApp.getInstance().getReaderPreference().edit { preferences ->
            preferences.clearReadingTimeEdit()
        }
        ReaderLogger.debug("RecentVoicesManager", "clearReadingTime")
    }

    suspend fun getImportedFontList(): List<ReaderFont> {
        // No stored list means no imported fonts, not an error.
        val fontListAsString = BaseApp.getInstance().getReaderPreference().data.first()[importedFont] ?: return emptyList()
        return try {
            // Malformed JSON is logged and treated as an empty list rather than thrown to the
            // caller.
            MoshiProvider.fromJson<List<ReaderFont>>(fontListAsString) ?: emptyList()
        } catch (error: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse imported font list", error)
            emptyList()
        }
    }

    internal suspend fun removeMatchingPendingRecentVoices(
        voiceId: String,
        voiceType: VoicePreferenceType,
    ) {
        getPendingRecentVoices().forEach { batch ->
            val matching = batch.items.filter { voice ->
                voice.voiceId == voiceId && voice.voiceType == voiceType
            }
            replacePendingRecentVoices(batch.ownerKey, matching)
        }
        clearVoicePreferenceCachesIfEmpty()
    }

    suspend fun clearReviewRatingPromptPending() {
        BaseApp.getInstance().getReaderPreference().edit { preferences ->
            preferences.clearReviewRatingPromptPendingEdit()
        }
        ReaderLogger.debug("RecentVoicesManager", "clearReviewRatingPromptPending")
    }

    /**
     * Each call builds a separate StateFlow that emits an empty list until the first read, so an
     * empty value can also mean not loaded yet. The upstream stays collected for 5 seconds after
     * the last subscriber leaves, so quick resubscribes reuse it.
     */
    fun getImportedFontListFlow(): StateFlow<List<ReaderFont>> {
        return BaseApp.getInstance().getReaderPreference().data
            .map { preferences ->
                try {
                    // A missing key, a null parse result and a parse error all yield an empty
                    // list, the same as getImportedFontList.
                    preferences[importedFont]?.let { MoshiProvider.fromJson<List<ReaderFont>>(it) } ?: emptyList()
                } catch (error: Exception) {
                    ReaderLogger.error("RecentVoicesManager", "Failed to parse imported font list from flow", error)
                    emptyList()
                }
            }
            .stateIn(
                scope = CoroutineScope(Dispatchers.Default),
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList(),
            )
    }

    suspend fun setMarginDp(dp: Int) {
        // As with font size, zero or below stores null.
        updateLegacyReaderPreferences { preferences ->
            preferences.copy(marginDp = dp.takeIf { it > 0 })
        }
    }

    suspend fun completeReaderEntryGuide() {
        BaseApp.getInstance().getReaderPreference().edit { preferences ->
            preferences.completeReaderEntryGuideEdit()
        }
    }

    suspend fun getLastReadingMode(): ReadingMode {
        // The stored value is null until a mode has been saved; fromValue decides what that maps
        // to.
        return ReadingMode.fromValue(BaseApp.getInstance().getReaderPreference().data.first()[lastReadingMode])
    }
}
