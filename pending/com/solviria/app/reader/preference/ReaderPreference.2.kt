package com.solviria.app.reader.preference

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.model.ReaderTheme
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.local.PendingRecentVoice
import com.solviria.app.reader.data.model.local.VoicePreferenceAccountState
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import kotlin.math.absoluteValue
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import app.log.ReaderLogger

/**
 * 阅读器偏好设置管理类
 * 用于管理阅读器的用户偏好设置
 */
object ReaderPreference {

    private var colorMode: ReaderTheme? = null
    private var nightColorMode: ReaderTheme? = null

    private var cachedFlag: Boolean? = null

    private var cachedDouble: Double? = null

    private val entryGuideCompletedKey =
        booleanPreferencesKey("reader_entry_guide_completed")

    private val json = Json { ignoreUnknownKeys = true }
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    /**
     * true selects the night key, false the light key.
     */
    private fun Boolean.selectBooleanKey(): Preferences.Key<Boolean> =
        if (this) getCustomBackgroundColorActiveInNight() else getCustomBackgroundColorActiveInLight()

    private fun Boolean.selectIntegerKey(): Preferences.Key<Int> =
        if (this) getCustomBackgroundColorInNight() else getCustomBackgroundColorInLight()

    private fun bookReadingModeKey(bookKey: String): Preferences.Key<Int> =
        intPreferencesKey("book_reading_mode_" + bookKey)


    private fun decodeTtsHighlightColors(json: String?): List<TtsCustomHighlightColor> {
        if (json == null) return emptyList()
        return runCatching {
            Json.decodeFromString<List<TtsCustomHighlightColor>>(json)
                .filter { item ->
                    item.hue.absoluteValue <= Float.MAX_VALUE &&
                        item.tone.absoluteValue <= Float.MAX_VALUE
                }
                .distinct()
                .take(6)
        }.onFailure { exception ->
            ReaderLogger.error("RecentVoicesManager", "decodeRecentTtsHighlightColors error: ${exception.message}")
        }.getOrDefault(emptyList())
    }

    /**
     * A null string decodes as an empty list. A parse failure is logged and also yields an empty
     * list.
     */
    private fun decodeVoiceIdList(json: String?): List<String> =
        runCatching { Json.decodeFromString<List<String>>(json ?: "[]") }
            .onFailure { exception -> ReaderLogger.error("RecentVoicesManager", "decode voice id list failed: ${exception.message}") }
            .getOrDefault(emptyList())

    private fun decodeVoicePreferenceStore(json: String?): VoicePreferenceStoreState =
        runCatching { Json.decodeFromString<VoicePreferenceStoreState>(json ?: "{}") }
            .onFailure { exception -> ReaderLogger.error("RecentVoicesManager", "decode voice preference store failed: ${exception.message}") }
            .getOrDefault(VoicePreferenceStoreState())

    /**
     * 从待同步收藏操作中移除给定的操作
     */
    private fun removePendingFavoriteOperations(
        operations: Set<PendingFavoriteVoiceOperation>,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState =
        account.copy(pendingFavoriteOperations = account.pendingFavoriteOperations.filter { it !in operations })

    /**
     * 从待同步最近音色中移除给定的记录
     */
    private fun removePendingRecentVoices(
        voices: Set<PendingRecentVoice>,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState =
        account.copy(pendingRecentVoices = account.pendingRecentVoices.filter { it !in voices })

    /**
     * 从最近音色列表及其添加时间中移除指定音色
     */
    private fun removeRecentVoice(
        voiceId: String,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState =
        account.copy(
            recentVoiceIds = account.recentVoiceIds.filter { it != voiceId },
            recentVoiceAddedAt = account.recentVoiceAddedAt - voiceId,
        )

    /**
     * 将音色放到待同步最近音色的最前面（同 id 同类型去重，最多保留 20 条）
     */
    private fun addPendingRecentVoice(
        voice: PendingRecentVoice,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState =
        account.copy(
            pendingRecentVoices = (listOf(voice) + account.pendingRecentVoices.filterNot {
                // The voice is put first before the cut to 20, so the newest entry is always kept
                // and the oldest ones fall off.
                it.voiceId == voice.voiceId && it.voiceType == voice.voiceType
            }).take(20)
        )

    /**
     * 收藏时将音色放到最前并记录添加时间，取消收藏时移除
     */
    private fun updateFavoriteVoice(
        isFavorite: Boolean,
        voiceId: String,
        addedAt: Long,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState {
        // Favouriting again moves the id to the front and overwrites its added time.
        val favoriteVoiceIds = if (isFavorite) {
            listOf(voiceId) + account.favoriteVoiceIds.filter { it != voiceId }
        } else {
            account.favoriteVoiceIds.filter { it != voiceId }
        }
        return account.copy(
            favoriteVoiceIds = favoriteVoiceIds,
            favoriteVoiceAddedAt = if (isFavorite) {
                account.favoriteVoiceAddedAt + (voiceId to addedAt)
            } else {
                account.favoriteVoiceAddedAt - voiceId
            },
        )
    }

    /**
     * 合并收藏音色列表及添加时间（忽略非正的时间），按添加时间排序
     */
    private fun mergeFavoriteVoices(
        addedAtMap: Map<String, Long>,
        voiceIds: List<String>,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState {
        // On a key clash the incoming time wins. Non-positive incoming times are dropped, so they
        // never overwrite a stored time.
        val mergedAddedAt = account.favoriteVoiceAddedAt + addedAtMap.filter { it.value > 0L }
        val mergedVoiceIds = combineVoiceIds(account.favoriteVoiceIds, voiceIds)
        val sortedVoiceIds = sortByAddedAt(mergedVoiceIds, mergedAddedAt)
        // Times are kept only for ids still in the merged list.
        return account.copy(
            favoriteVoiceIds = sortedVoiceIds,
            favoriteVoiceAddedAt = mergedAddedAt.filter { it.key in mergedVoiceIds },
        )
    }

    /**
     * 将操作放到待同步收藏操作的最前面（同 id 同类型去重）
     */
    private fun addPendingFavoriteOperation(
        operation: PendingFavoriteVoiceOperation,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState =
        account.copy(
            pendingFavoriteOperations = listOf(operation) + account.pendingFavoriteOperations.filterNot {
                // Unlike the recent-voice list, this list has no size cap.
                it.voiceId == operation.voiceId && it.voiceType == operation.voiceType
            }
        )

    private fun resolveBaseColor(
        context: Context,
        baseColorSource: CustomBackgroundBaseColorSource,
        customBaseColor: Int,
    ): Int = when (baseColorSource) {
        // LIGHT and DARK resolve the background under a forced day or night configuration,
        // whatever mode is current.
        CustomBackgroundBaseColorSource.LIGHT ->
            ResourcesCompat.getColor(context.getThemedResources(false), R.color.reader_color_reader_bg, null)
        CustomBackgroundBaseColorSource.DARK ->
            ResourcesCompat.getColor(context.getThemedResources(true), R.color.reader_color_reader_bg, null)
        CustomBackgroundBaseColorSource.YELLOW -> ContextCompat.getColor(context, R.color.reader_color_bg_yellow)
        CustomBackgroundBaseColorSource.GREEN -> ContextCompat.getColor(context, R.color.reader_color_bg_green)
        CustomBackgroundBaseColorSource.BLUE -> ContextCompat.getColor(context, R.color.reader_color_bg_blue)
        CustomBackgroundBaseColorSource.CUSTOM -> customBaseColor
    }

    private suspend fun savePdfColorModeValues(colorMode: ReaderTheme) {
        val app = BaseApp.getInstance()
        // Both cached modes are set before the write, so a PDF uses one mode for day and night.
        this.colorMode = colorMode
        nightColorMode = colorMode
        app.readerPreference.edit { prefs ->
            prefs[getPdfColorModeKey()] = colorMode.id
        }
    }

    private fun buildBackgroundImagePath(
        backgroundImageHref: String,
        colorMode: ReaderTheme,
    ): String {
        // Example: an href containing "_two." with DarkTheme gives
        // "background/ic_reader_bg_image_black_two.webp". Every theme other than DarkTheme uses
        // the white folder.
        val suffix = if (backgroundImageHref.contains("_two.")) "two" else "one"
        val folder = if (colorMode == ReaderTheme.DarkTheme) {
            "black"
        } else {
            "white"
        }
        return "background/ic_reader_bg_image_${folder}_$suffix.webp"
    }

    private fun getDefaultNightBackgroundColor(): Int = Color.rgb(19, 19, 22)

    private fun resolveColorModeBackground(colorMode: ReaderTheme): Int =
        ResourcesCompat.getColor(BaseApp.getInstance().getThemedResources(colorMode.isNight), colorMode.colorRes, null)

    /**
     * 按指定的日/夜模式生成对应配置的 Resources
     */
    private fun Context.getThemedResources(isNight: Boolean): Resources {
        val configuration = Configuration(resources.configuration)
        // Clears only the night bits of uiMode before setting the requested mode, so the other
        // uiMode bits stay as they are.
        configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        return createConfigurationContext(configuration).resources
    }

    /**
     * Runs as one DataStore edit, so the whole migration is written together or not at all. Once
     * version 3 is stored, later calls return without changing anything.
     */
    private suspend fun ensureAppearanceMigration() {
        val context = BaseApp.getInstance()
        context.readerPreference.edit { prefs ->
            if (prefs[getReaderAppearanceMigrationVersion()] == 3) return@edit

            // Keeps only ids that still match a template theme, then adds themes whose own
            // selected flag is true. If nothing is left, DayTheme is used so at least one mode is
            // always selected.
            val availableColorModes = ReaderTheme.allTemplate().map { it.id }.toSet()
            val migratedSelectedColorModes = (prefs[getSelectedColorModesKey()] ?: emptySet())
                .filterTo(mutableSetOf()) { it in availableColorModes }
            ReaderTheme.allTemplate().forEach { theme ->
                if (prefs[theme.selectedKey] == true && theme.id !in migratedSelectedColorModes) {
                    migratedSelectedColorModes += theme.id
                }
            }
            if (migratedSelectedColorModes.isEmpty()) {
                migratedSelectedColorModes += ReaderTheme.DayTheme.id
            }
            // Rewrites every per-theme flag from the merged set, so the flags and the set agree
            // after migration.
            ReaderTheme.allTemplate().forEach { theme ->
                prefs[theme.selectedKey] = migratedSelectedColorModes.contains(theme.id)
            }
            prefs[getSelectedColorModesKey()] = migratedSelectedColorModes

            migrateCustomBackground(prefs, ReaderTheme.DayTheme)
            migrateCustomBackground(prefs, ReaderTheme.NightTheme)

            // A missing or undecodable list decodes as empty and is replaced by the default voice.
            // This keeps the list non-empty, so the first() calls below cannot throw.
            var storedVoiceIds = decodeVoiceIdList(prefs[getTtsVoiceIdKey()])
            if (storedVoiceIds.isEmpty()) {
                storedVoiceIds = listOf("zh-voice-default")
                prefs[getTtsVoiceIdKey()] = Json.encodeToString(storedVoiceIds)
            }
            // Selected voices must be stored voices. If none remain, the first stored voice is
            // selected.
            val migratedSelectedVoiceIds = (prefs[getTtsSelectedVoiceIdsKey()] ?: emptySet())
                .filterTo(mutableSetOf()) { it in storedVoiceIds }
            if (migratedSelectedVoiceIds.isEmpty()) {
                migratedSelectedVoiceIds += storedVoiceIds.first()
            }
            val currentVoiceId = prefs[getTtsLastVoiceIdKey()]
            // The `in` check can only pass for a non-null id, because the set holds only strings,
            // so the `!!` never fails here. Otherwise the last voice falls back to the first
            // selected one.
            prefs[getTtsLastVoiceIdKey()] = if (currentVoiceId in migratedSelectedVoiceIds) {
                currentVoiceId!!
            } else {
                migratedSelectedVoiceIds.first()
            }
            prefs[getTtsSelectedVoiceIdsKey()] = migratedSelectedVoiceIds
            val decodedHighlightColors = decodeTtsHighlightColors(prefs[getTtsCustomColorListKey()])
            // An empty or undecodable colour list is replaced by the single default colour.
            prefs[getTtsCustomColorListKey()] = Json.encodeToString(
                if (decodedHighlightColors.isEmpty()) {
                    listOf(TtsCustomHighlightColor.DEFAULT)
                } else {
                    decodedHighlightColors.take(6)
                }
            )
            // Fills in false only when the flag is missing or false. A stored true is kept.
            if (prefs[getTtsUseBaseHighlightColorKey()] != true) {
                prefs[getTtsUseBaseHighlightColorKey()] = false
            }
            prefs[getReaderAppearanceMigrationVersion()] = 3
        }
    }

    /**
     * 读取日/夜模式下的自定义背景颜色，未设置时返回默认颜色
     */
    suspend fun getCustomBackgroundColor(isNight: Boolean): Int {
        // The migration runs before the read, so stored values are already migrated. An unset key
        // returns the fixed fallback colour.
        ensureAppearanceMigration()
        return BaseApp.getInstance().readerPreference.data
            .first()[isNight.selectIntegerKey()]
            ?: -1647122
    }

}
