package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.network.api.ErrorItem
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.page.bean.ReadingMode
import com.squareup.moshi.Types
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme

object ReaderPreference {

    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    private val json = Json { ignoreUnknownKeys = true }
    private var primaryThemeCache: ReaderTheme? = null
    private var secondaryThemeCache: ReaderTheme? = null
    private var cachedBooleanValue: Boolean? = null
    private var cachedIntValue: Int? = null
    private val ownerStateFlow = MutableStateFlow<VoicePreferenceOwner?>(null)
    private val voicePreferenceMutex = Mutex()
    private var cachedDoubleValue: Double? = null
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun hasCustomBackgroundImage(): Boolean {
        return getCustomBackgroundImageState().hasHref()
    }

    suspend fun getErrorBarCloseState(uriString: String): Boolean {
        // The key is ErrorBarClose.name with the URI appended, so each document keeps its own
        // close state. An unset key reads as false.
        return getReaderPreference2(BaseApp.instance).data
            .first()[booleanPreferencesKey(ErrorBarClose.name + uriString)] ?: false
    }

    suspend fun hasReviewRatingPromptShown(): Boolean {
        // Comparing with true makes an absent key read as false.
        return getReaderPreference2(BaseApp.instance).data.first()[ReviewRatingPromptShown] == true
    }

    suspend fun saveLastReadingMode(readingMode: ReadingMode) {
        val context = BaseApp.instance
        val store = getReaderPreference2(context)
        store.edit { preferences ->
            preferences[lastReadingModeKey] = readingMode.name
            // The boolean Scroll flag is written in the same edit as the mode name, so the two
            // keys always change together.
            preferences[Scroll] = readingMode == ReadingMode.Scroll
        }
    }

    suspend fun getErrorTypes(): List<ErrorItem> {
        // An absent key returns an empty list without parsing.
        val stringValue = getReaderPreference2(BaseApp.instance).data.first()[readerErrorTypesKey] ?: return emptyList()

        return try {
            // A Moshi parse failure becomes null here, so malformed stored JSON yields an empty
            // list.
            val errorTypes = try {
                MoshiProvider.getMoshi()
                    .adapter<List<ErrorItem>>(Types.newParameterizedType(List::class.java, ErrorItem::class.java))
                    .fromJson(stringValue)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            errorTypes ?: emptyList()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse error types", e)
            emptyList()
        }
    }

    suspend fun isCustomBackgroundColorActive(isNight: Boolean): Boolean {
        // Runs the appearance migration first, so the day or night key is read after any migrated
        // values are in place.
        ensureAppearanceMigration()
        return getReaderPreference2(BaseApp.instance).data.first()[isNight.selectBooleanKey()]
            ?: false
    }

    suspend fun saveListeningTime(startTime: Long, listeningTime: Long, type: String) {
        val context = BaseApp.instance
        // A blank type is stored as "standard", but the log below records the type as passed.
        val typeToUse = type.ifBlank { "standard" }
        val listeningData = ListeningTimePreference(startTime, listeningTime, typeToUse)

        // If serialization throws, an empty string is stored under listeningTimeKey.
        val jsonString = try {
            MoshiProvider.getMoshi()
                .adapter<ListeningTimePreference>(ListeningTimePreference::class.java)
                .indent("").toJson(listeningData)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        getReaderPreference2(context).edit { preferences ->
            preferences[listeningTimeKey] = jsonString
        }

        ReaderLogger.debug(
            "RecentVoicesManager",
            "saveListeningTime: $startTime -> $listeningTime, type=$type"
        )
    }

    suspend fun addVoiceId(voiceName: String, addedAt: Long) {
        updateVoicePreferenceAccountForOwner { account ->
            addRecentVoice(voiceName, addedAt, account)
        }
        ReaderLogger.debug("RecentVoicesManager", "addVoiceId:$voiceName")
    }

    internal suspend fun getFavoriteVoiceAddedAt(voiceId: String): Long {
        // Returns 0L when there is no owner, no account for the owner's key, or no entry for
        // voiceId.
        val owner = getOwnerState() ?: return 0L
        return getVoicePreferenceStore().accounts[owner.key]
            ?.favoriteVoiceAddedAt
            ?.get(voiceId)
            ?: 0L
    }
}
