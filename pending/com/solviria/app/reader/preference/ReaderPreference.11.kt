package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import backgroundmusic.BackgroundMusicSettings
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme

object ReaderPreference {
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")
    private var cachedDouble: Double? = null
    private var cachedFlag: Boolean? = null
    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    private var colorMode: ReaderTheme? = null

    /**
     * Lenient decoding lets stored JSON with extra fields or invalid values still load, with
     * coerced fields taking their defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * 保存 AI 排版提醒状态
     * @param dontRemind 是否不再提醒
     */
    suspend fun saveAiLayoutRemind(dontRemind: Boolean) {
        val context = BaseApp.getInstance()
        val preferences = getReaderPreference2(context)
        preferences.edit {
            val key = aiLayoutRemind
            it[key] = dontRemind
        }
    }

    suspend fun getAiLayoutRemind(): Boolean {
        val context = BaseApp.getInstance()
        val flow = getReaderPreference2(context).data
        val preferences = flow.first()
        val key = aiLayoutRemind
        val value = preferences[key]
        // An unsaved value reads as false, meaning the reminder is still shown.
        return value ?: false
    }

    suspend fun saveReadingTime(readingTime: Long) {
        val context = BaseApp.getInstance()
        val preferences = getReaderPreference2(context)
        preferences.edit {
            it[readingTimeKey] = readingTime
        }
        ReaderLogger.debug("RecentVoicesManager", "saveReadingTime: $readingTime")
    }

    /**
     * 获取 RAG 开启成功气泡是否已显示
     */
    suspend fun getRagOpenSuccessBalloonShown(): Boolean {
        val context = BaseApp.getInstance()
        val flow = getReaderPreference2(context).data
        val preferences = flow.first()
        val key = ragOpenSuccessBalloonKey
        val value = preferences[key]
        return value ?: false
    }

    suspend fun getAiLayoutBalloonShown(): Boolean {
        val context = BaseApp.getInstance()
        val flow = getReaderPreference2(context).data
        val preferences = flow.first()
        val key = aiLayoutBalloonKey
        val value = preferences[key]
        return value ?: false
    }

    // 完成提示的状态按 uri 分别保存
    suspend fun getAiLayoutFinishTipShown(uriString: String): Boolean {
        val context = BaseApp.getInstance()
        // Each uri gets its own boolean entry by appending the uri to the base key name, so a tip
        // shown for one book stays unshown for another.
        val key = aiLayoutFinishTipKey.name + uriString
        val kotlinKey = booleanPreferencesKey(key)
        val flow = getReaderPreference2(context).data
        val preferences = flow.first()
        val value = preferences[kotlinKey]
        return value ?: false
    }

    suspend fun saveBackgroundMusicSettings(
        context: Context,
        settings: BackgroundMusicSettings
    ) {
        val preferences = getReaderPreference2(context)
        // All three fields are written in one edit, so they are committed together or not at all.
        preferences.edit {
            val key = backgroundMusicEnabledKey
            it[key] = settings.isEnabled
            val key2 = backgroundMusicVolumeKey
            it[key2] = settings.volume
            val key3 = backgroundMusicOpenLoopKey
            it[key3] = settings.openLoop
        }
    }

    suspend fun saveBackgroundImage(
        colorMode: ReaderTheme,
        backgroundImageHref: String?
    ) {
        val context = BaseApp.getInstance()
        val preferences = getReaderPreference2(context)
        preferences.edit {
            // A null href removes the stored path instead of writing an empty value.
            if (backgroundImageHref == null) {
                it.remove(backgroundImagePathKey)
                return@edit
            }
            val key = backgroundImagePathKey
            it[key] = backgroundImageHref
        }
    }

    suspend fun saveRecentTtsHighlightColor(color: TtsCustomHighlightColor): List<TtsCustomHighlightColor> {
        var result = emptyList<TtsCustomHighlightColor>()

        val context = BaseApp.getInstance()
        val preferences = getReaderPreference2(context)
        preferences.edit {
            val key = recentTtsHighlightColorsKey
            val current: List<TtsCustomHighlightColor> = decodeRecentTtsHighlightColors(it[key])
            // The new color goes first and any older entry with the same background and font hex
            // is dropped, e.g. saving B over [A, B] gives [B, A]. No length limit is applied here.
            val updated = listOf(color) + current
                .filterNot { item ->
                    item.backgroundColorHex == color.backgroundColorHex &&
                        item.fontColorHex == color.fontColorHex
                }
            it[key] = json.encodeToString(updated)
            // The result is captured inside the edit transform so the caller receives exactly the
            // list that was written.
            result = updated
        }
        return result
    }

    suspend fun saveShareDisclaimerRemind(dontRemind: Boolean) {
        val context = BaseApp.getInstance()
        val preferences = getReaderPreference2(context)
        preferences.edit {
            val key = shareDisclaimerRemindKey
            it[key] = dontRemind
        }
    }

    /**
     * 获取外观设置：颜色模式，以及启用时的自定义背景色
     */
    suspend fun getAppearance(isNight: Boolean): BackgroundChoice {
        // The migration runs before any read so the values below reflect the migrated keys.
        ensureAppearanceMigration()
        val colorMode = if (isNight) getColorModeInNight() else getColorMode()
        val customBackgroundColor = getCustomBackgroundColor(isNight)
        val isActive = isCustomBackgroundColorActive(isNight)
        // The custom color is returned only while it is active; otherwise callers get null and
        // fall back to the color mode.
        return BackgroundChoice(colorMode, if (isActive) customBackgroundColor else null)
    }

    /**
     * 获取已保存的进度显示格式
     */
    suspend fun getProgressInfoFormat(): Int {
        // Falls back to format 1 when nothing has been saved, matching the Flow variant.
        return getReaderPreference2(BaseApp.getInstance()).data.first()[PROGRESS_INFO_FORMAT_KEY] ?: 1
    }

    /**
     * 获取进度显示格式
     * @return 进度显示格式Flow数据流
     */
    fun getProgressInfoFormatFlow(): Flow<Int> {
        val context = BaseApp.getInstance()
        return getReaderPreference2(context).data.map {
            it[PROGRESS_INFO_FORMAT_KEY] ?: 1
        }
    }

    /**
     * 获取进度展示范围
     * @return 进度展示范围Flow数据流
     */
    fun getProgressDisplayRangeFlow(): Flow<Int> {
        val context = BaseApp.getInstance()
        return getReaderPreference2(context).data.map {
            it[PROGRESS_DISPLAY_RANGE_KEY] ?: 1
        }
    }
}
