package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.reader.translation.TranslationDisplayMode
import com.squareup.moshi.Types
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme
import java.util.Locale

object ReaderPreference {

    private var cachedTheme: ReaderTheme? = null

    private var secondaryCachedTheme: ReaderTheme? = null

    private var cachedFlag: Boolean? = null

    private var cachedIntValue: Int? = null

    private var cachedDoubleValue: Double? = null
    
    private val mutex = Mutex(false)
    
    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")

    private val json = Json {
        configureJson(this)
    }

    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)

    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")
    
    /**
     * Save a font preference string for a given language code.
     */
    suspend fun saveFontPreference(language: String, fontName: String) {
        ReaderLogger.debug("RecentVoicesManager", "saveFontPreference: language=$language, fontName=$fontName")
        val context = BaseApp.getInstance()

        val preferences = context.readerPreference.data.first()
        // Font preferences are one JSON object mapping language code to font name, e.g.
        // {"en":"Serif"}. A missing entry starts from an empty object.
        val fontPreferenceJsonString = preferences[fontPreference] ?: "{}"
        val currentFontsMap = try {
            // A JSON parse failure is only printed and yields an empty map
            val parsedFontsMap = try {
                val moshi = MoshiProvider.getMoshi()
                val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
                moshi.adapter<Map<String, String>>(type).fromJson(fontPreferenceJsonString)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            parsedFontsMap ?: emptyMap()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse font preference map", e)
            emptyMap()
        }.toMutableMap()

        // Entries for other languages are kept, and an existing entry for this language is
        // replaced.
        currentFontsMap[language] = fontName

        val updatedJsonString = try {
            val moshi = MoshiProvider.getMoshi()
            val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
            // An empty indent gives compact JSON.
            moshi.adapter<Map<String, String>>(type).indent("").toJson(currentFontsMap)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        context.readerPreference.edit { fontPreferences ->
            fontPreferences[fontPreference] = updatedJsonString
        }
        ReaderLogger.debug("RecentVoicesManager", "Saved font preference: $language -> $fontName")
    }
    
    /**
     * Save the remote voice list.
     */
    suspend fun setRemoteVoiceList(voices: List<RemoteVoice>) {
        val context = BaseApp.getInstance()
        val jsonString = try {
            val moshi = MoshiProvider.getMoshi()
            val type = Types.newParameterizedType(List::class.java, RemoteVoice::class.java)
            moshi.adapter<List<RemoteVoice>>(type).indent("").toJson(voices)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        ReaderLogger.debug("RecentVoicesManager", "setRemoteList voices:$voices")
        context.readerPreference.edit { preferences ->
            preferences[remoteVoiceList] = jsonString
        }
    }
    
    /**
     * Get the effective translation config for a book, falling back to the global config
     * when the book has no initialized translation settings.
     */
    suspend fun getEffectiveBookTranslationConfig(
        bookId: String,
        detectedSourceLanguage: String?,
        context: Context
    ): TranslationConfig {
        val derivedLang = LanguageCodes.normalizeLanguageTag(detectedSourceLanguage)
        // A blank book id and an uninitialized book both use the global config. Its source
        // language is replaced by the detected one, which may be null.
        if (bookId.isBlank()) {
            val globalConfig = getGlobalTranslationConfig(context)
            return globalConfig.copy(sourceLanguage = derivedLang)
        }

        val preferences = context.readerPreference.data.first()
        val isInitialized = preferences[getTranslationInitializedKey(bookId)] ?: false
        if (!isInitialized) {
            val globalConfig = getGlobalTranslationConfig(context)
            return globalConfig.copy(sourceLanguage = derivedLang)
        }
        // A stored per-book source language wins, and the detected language is only the fallback.
        val source = LanguageCodes.normalizeLanguageTag(preferences[getTranslationSourceKey(bookId)])
            ?: derivedLang
        // The target falls back to "en" when no per-book target is stored or it normalizes to
        // null.
        val target = LanguageCodes.normalizeLanguageTag(preferences[getTargetLanguageKey(bookId)])
            ?: Locale.ENGLISH.language
        val mode = TranslationDisplayMode.fromValue(preferences[getTranslationDisplayModeKey(bookId)])
        // Per-book translation stays off unless it was explicitly enabled.
        val enabled = preferences[getTranslationEnabledKey(bookId)] ?: false
        val pair = preferences[getRememberedPairKey(bookId)]
        return TranslationConfig(
            sourceLanguage = source,
            targetLanguage = target,
            displayMode = mode,
            isEnabled = enabled,
            rememberedPair = pair
        )
    }

    /**
     * Volume key page turning setting flow.
     */
    fun getVolumeKeyPageTurnEnabledFlow(): Flow<Boolean> =
        BaseApp.getInstance().readerPreference.data.map { preferences ->
            preferences[volumeKeyPageTurnEnabledKey] ?: true
        }

    /**
     * Save global RAG open state.
     */
    suspend fun saveGlobalRagOpenState(isOpen: Boolean) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[globalRagOpenState] = isOpen
        }
    }
    
    /**
     * Switch voice preference owner. Migrates preferences when switching owners.
     */
    internal suspend fun switchVoicePreferenceOwner(
        owner: VoicePreferenceOwner?,
        migrationTime: Long
    ) {
        // The mutex serializes owner switches, so two concurrent calls cannot both read the same
        // old owner and migrate twice or out of order.
        mutex.withLock {
            val oldOwner = voicePreferenceOwnerFlow.value
            // A null owner only clears the current owner. No stored voice preferences are copied
            // or removed.
            if (owner == null) {
                voicePreferenceOwnerFlow.value = null
                return@withLock
            }
            
            BaseApp.getInstance().readerPreference.edit { preferences ->
                if (oldOwner != owner) {
                    // A null previous owner counts as Guest, so the first switch migrates from the
                    // Guest entries.
                    val oldKey = getVoicePreferenceJsonKeyForOwner(oldOwner ?: VoicePreferenceOwner.Guest)
                    val oldVoiceJson = preferences[oldKey]
                    
                    val newKey = getVoicePreferenceJsonKeyForOwner(owner)
                    // Migration never overwrites. The new owner keeps its own voice JSON when that
                    // is non-blank. Otherwise it takes the old owner's JSON, or an empty object
                    // when that is absent too.
                    if (preferences[newKey].isNullOrBlank()) {
                        preferences[newKey] = oldVoiceJson ?: "{}"
                    }

                    // Migrate updatedAt timestamps
                    val oldUpdatedTimeKey = getVoicePreferenceUpdatedAtKeyForOwner(oldOwner ?: VoicePreferenceOwner.Guest)
                    val oldUpdatedTime = preferences[oldUpdatedTimeKey]
                    
                    // Only a positive timestamp counts as set. Zero or negative falls back to the
                    // caller's migrationTime.
                    val migrateTime = if (oldUpdatedTime != null && oldUpdatedTime > 0L) {
                        oldUpdatedTime
                    } else {
                        migrationTime
                    }
                    
                    val newUpdatedAtKey = getVoicePreferenceUpdatedAtKeyForOwner(owner)
                    val newUpdatedAtValue = preferences[newUpdatedAtKey]
                    // An existing positive timestamp on the new owner is kept, the same way as the
                    // JSON.
                    if (newUpdatedAtValue == null || newUpdatedAtValue <= 0L) {
                        preferences[newUpdatedAtKey] = migrateTime
                    }
                }
            }
            // The owner is published only after the edit has been written, so observers never see
            // the new owner before its migrated preferences exist.
            voicePreferenceOwnerFlow.value = owner
        }
    }
    
    /**
     * Check whether a custom background color is set in any of the three preference keys.
     */
    suspend fun hasCustomBackgroundColor(): Boolean {
        // Migration runs first so that colors still held under older keys are counted.
        ensureAppearanceMigration()
        val preferences = BaseApp.getInstance().readerPreference.data.first()
        return preferences.contains(getCustomBackgroundColorInLight()) ||
                preferences.contains(getCustomBackgroundColorInNight()) ||
                preferences.contains(getCustomBackgroundColor())
    }

    /**
     * Save global translation config.
     */
    suspend fun saveGlobalTranslationConfig(config: TranslationConfig, context: Context) {
        // A null source language or remembered pair is stored as an empty string, because a
        // preference value cannot be null.
        context.readerPreference.edit { preferences ->
            preferences[translationSourceLanguage] = config.sourceLanguage.orEmpty()
            preferences[translationTargetLanguage] = config.targetLanguage
            preferences[translationDisplayMode] = config.displayMode.value
            preferences[translationEnabled] = config.isEnabled
            preferences[translationPairPreference] = config.rememberedPair.orEmpty()
        }
    }
    
    /**
     * Emotion enhancement enabled flow.
     */
    fun getEmotionEnhancementEnabled(): Flow<Boolean> =
        BaseApp.getInstance().readerPreference.data.map { preferences ->
            preferences[emotionEnhancementEnabled] ?: true
        }

}
