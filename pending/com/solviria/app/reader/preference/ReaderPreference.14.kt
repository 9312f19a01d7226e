package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.page.bean.ReadingMode
import com.squareup.moshi.Types
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import org.readium.r2.navigator.epub.EpubPreferences
import app.network.api.ErrorItem
import app.model.ReaderTheme

object ReaderPreference {

    private var colorMode: ReaderTheme? = null

    private var nightColorMode: ReaderTheme? = null

    private var cachedBoolean: Boolean? = null

    private var cachedInt: Int? = null

    private var epubPreferenceHolder: PreferenceHolder<EpubPreferences>? = null

    private var cachedDouble: Double? = null

    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")

    private val json = Json { configureJson(this) }

    private val legacyMutex = Mutex()

    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun saveBookVoice(bookId: String, voiceId: String) {
        val application = BaseApp.getInstance()
        // One entry per book: the key is BOOK_VOICE.name followed directly by bookId, with no
        // separator.
        val key = stringPreferencesKey(BOOK_VOICE.name + bookId)
        application.preferenceDataStore.edit { it[key] = voiceId }
    }

    suspend fun saveVolumeKeyPageTurnEnabled(enabled: Boolean) {
        BaseApp.getInstance().preferenceDataStore.edit { it[volumeKeyPageTurnEnabled] = enabled }
    }

    suspend fun getBookReadingMode(bookKey: String): ReadingMode? {
        val preferences = BaseApp.getInstance().preferenceDataStore.data.first()
        // Null when nothing is stored for this book; otherwise whatever ReadingMode.fromValue
        // returns.
        return preferences[bookReadingModeKey(bookKey)]?.let { rawValue ->
            ReadingMode.fromValue(rawValue)
        }
    }

    suspend fun getShareDisclaimerRemind(): Boolean {
        return BaseApp.getInstance().preferenceDataStore.data.first()[shareDisclaimerRemind] ?: false
    }

    suspend fun saveBookVoiceUpdateTime(bookId: String, updateTime: Long) {
        val application = BaseApp.getInstance()
        val key = longPreferencesKey(BOOK_VOICE_UPDATE_TIME.name + bookId)
        application.preferenceDataStore.edit { it[key] = updateTime }
    }

    suspend fun setErrorTypes(errorTypes: List<ErrorItem>) {
        val application = BaseApp.getInstance()
        // An empty string is stored when serialization fails
        val jsonConfig = try {
            MoshiProvider.getMoshi()
                .adapter<List<ErrorItem>>(Types.newParameterizedType(List::class.java, ErrorItem::class.java))
                .indent("")
                .toJson(errorTypes)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        // Always overwrites the stored value, so a failed serialization replaces any earlier list
        // with an empty string.
        application.preferenceDataStore.edit { it[errorTypesKey] = jsonConfig }
    }

    suspend fun getShowChapterTitleEnabled(): Boolean {
        // Defaults to true when never saved; keep in step with the Flow variant below.
        return BaseApp.getInstance().preferenceDataStore.data.first()[showChapterTitleEnabled] ?: true
    }

    suspend fun saveColorInNight(colorMode: ReaderTheme) {
        // Awaited before the cached field and the store are written, so both updates happen only
        // after this step returns.
        ensureAppearanceMigration()
        val application = BaseApp.getInstance()
        nightColorMode = colorMode
        application.preferenceDataStore.edit { it[colorInNightKey] = colorMode.name }
    }

    suspend fun setVoiceFavorite(voiceId: String, isFavorite: Boolean, addedAt: Long) {
        updateVoicePreferenceAccountForOwner { account ->
            updateFavoriteVoice(isFavorite, voiceId, addedAt, account)
        }
    }

    suspend fun getBookVoice(bookId: String): String {
        val application = BaseApp.getInstance()
        val key = stringPreferencesKey(BOOK_VOICE.name + bookId)
        // An empty string means no voice has been saved for this book.
        return application.preferenceDataStore.data.first()[key] ?: ""
    }

    fun getShowChapterTitleEnabledFlow(): Flow<Boolean> {
        // DataStore emits on every change to the store, including unrelated keys, so collectors
        // may see the same value repeated.
        return BaseApp.getInstance().preferenceDataStore.data.map {
            it[showChapterTitleEnabled] ?: true
        }
    }

    suspend fun saveColorMode(colorMode: ReaderTheme) {
        ensureAppearanceMigration()
        val application = BaseApp.getInstance()
        // `this.` is needed because the parameter shadows the cached field of the same name.
        this.colorMode = colorMode
        application.preferenceDataStore.edit { it[colorModeKey] = colorMode.name }
    }

    suspend fun getBookVoiceUpdateTime(bookId: String): Long {
        val application = BaseApp.getInstance()
        val key = longPreferencesKey(BOOK_VOICE_UPDATE_TIME.name + bookId)
        // Returns 0 when no update time has been saved for this book.
        return application.preferenceDataStore.data.first()[key] ?: 0L
    }

    suspend fun getSwitchAiLayoutRemind(): Boolean {
        return BaseApp.getInstance().preferenceDataStore.data.first()[switchAiLayoutRemind] ?: false
    }
}
