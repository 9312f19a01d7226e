package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.reflect.TypeToken
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme

/**
 * Reader related Preference storage util
 */
object ReaderPreference {
    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")

    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")
    /**
     * Stored JSON with extra fields still decodes, and fields left at their defaults are still
     * written.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun saveConvertRemind(dontRemind: Boolean) {
        with(getReaderPreference(BaseApp.getInstance())) {
            edit { prefs ->
                saveConvertRemindBlock(dontRemind)(prefs)
            }
        }
    }

    suspend fun saveVoiceIdsWithAddedAt(voiceIds: List<String>, addedAt: Map<String, Long>) {
        updateVoicePreferenceAccountForOwner { account ->
            account.mergeFavoriteVoices(addedAt, voiceIds)
        }
    }

    private var cachedColorMode: ReaderTheme? = null

    suspend fun getColorMode(): ReaderTheme {
        // Once cached, the stored value is not read again by this getter.
        cachedColorMode?.let { return it }
        val stored = getReaderPreference(BaseApp.getInstance()).data.first()[colorMode]
        val result = stored?.let { ReaderTheme.fromModeValue(it) } ?: ReaderTheme.LightTheme
        cachedColorMode = result
        return result
    }

    suspend fun getSwitchOriginLayoutRemind():Boolean {
        return getReaderPreference(BaseApp.getInstance()).data.first()[switchOriginLayoutRemind] ?: false
    }

    suspend fun saveCustomBackgroundColor(backgroundColor: Int, isNight: Boolean) {
        // The migration runs before the recent list is read, so the read happens after it.
        ensureAppearanceMigration()
        val context = BaseApp.getInstance()
        // With recent [1,2,3,4,5,6], saving 3 gives [3,1,2,4,5,6] and saving 7 gives
        // [7,1,2,3,4,5].
        val currentRecent = getRecentCustomBackgroundColors()
        // Newest colour first, without duplicates, at most six entries.
        val updatedRecent = (listOf(backgroundColor) + currentRecent.filterNot { it == backgroundColor }).take(6)
        with(getReaderPreference(context)) {
            edit { prefs ->
                saveCustomBackgroundColorBlock(
                    isNight,
                    backgroundColor,
                    updatedRecent
                )(prefs)
            }
        }
    }

    private var cachedFlag: Boolean? = null

    private var cachedInteger: Int? = null

    private var cachedDouble: Double? = null

    suspend fun setFontConfigList(fontConfigs: List<FontConfigItem>) {
        val context = BaseApp.getInstance()
        var fontConfigsJson = ""

        // If serialization throws, fontConfigsJson keeps its initial value and that is still
        // written below.
        try {
            val moshi = MoshiProvider.getMoshi()
            // The anonymous TypeToken subclass keeps List<FontConfigItem> in its generic
            // superclass, so the adapter gets the element type that erasure would otherwise drop.
            val genericSuperclass = object : TypeToken<List<FontConfigItem>>() {}.javaClass.genericSuperclass
            val type: Type = (genericSuperclass as ParameterizedType).actualTypeArguments.first()
            // An empty indent gives compact JSON with no line breaks.
            var listMyData = moshi.adapter<List<FontConfigItem>>(type).indent("")
                .toJson(fontConfigs)

            fontConfigsJson = listMyData
        } catch ( e:Exception) {
            e.printStackTrace()
        }
        ReaderLogger.debug("RecentVoicesManager", "setFontConfigList fontConfigs:$fontConfigs")
        with(getReaderPreference(context)) {
            edit { prefs ->
                setFontConfigListBlock(fontConfigsJson)(prefs)
            }
        }

    }

    private var nightColorMode: ReaderTheme? = null

    suspend fun getColorModeInNight(): ReaderTheme {
        nightColorMode?.let { return it }
        val stored = getReaderPreference(BaseApp.getInstance()).data.first()[colorModeInNight]
        // Both a missing key and a value that fromModeValue cannot map fall back to DarkTheme.
        val result = stored?.let { ReaderTheme.fromModeValue(it, ReaderTheme.DarkTheme) }
            ?: ReaderTheme.DarkTheme
        nightColorMode = result
        return result
    }

    /**
     * Does not suspend. It returns the default theme until the matching suspend getter has filled
     * the cache.
     */
    fun getCachedColorMode(isNight: Boolean): ReaderTheme =
        if (isNight) {
            nightColorMode ?: ReaderTheme.DarkTheme
        } else {
            cachedColorMode ?: ReaderTheme.LightTheme
        }

    /**
     * Emits again on every store change and treats a missing key as enabled.
     */
    fun getTimeBatteryEnabledFlow(): Flow<Boolean> =
        getReaderPreference(BaseApp.getInstance()).data.map { prefs -> prefs[timeBatteryEnabled] ?: true }

    suspend fun getTimeBatteryEnabled(): Boolean {
        return getReaderPreference(BaseApp.getInstance()).data.first()[timeBatteryEnabled] ?: true
    }

    suspend fun saveCustomBackgroundImage(
        backgroundColor: Int,
        backgroundImageHref: String?,
        isNight: Boolean
    ) {
        ensureAppearanceMigration()
        val context = BaseApp.getInstance()
        val currentRecent = getRecentCustomBackgroundColors()
        // Newest colour first, without duplicates, at most six entries.
        val updatedRecent =
            (listOf(backgroundColor) + currentRecent.filterNot { it == backgroundColor }).take(6)
        with(getReaderPreference(context)) {
            edit { prefs ->
                saveCustomBackgroundImageBlock(
                    isNight,
                    backgroundColor,
                    backgroundImageHref,
                    updatedRecent
                )(prefs)
            }
        }
    }

}
