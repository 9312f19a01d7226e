package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.model.ReaderTheme

/*
 * Preference store for reader settings: the voice preference account, background image state,
 * font colors and a few reader flags.
 */
object ReaderPreference {

    private var colorMode: ReaderTheme? = null
    private var nightColorMode: ReaderTheme? = null
    private var cachedFlag: Boolean? = null
    private var cachedInteger: Int? = null
    private var cachedDouble: Double? = null

    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")
    private val json = Json {
        // Stored JSON with extra fields still decodes, and null fields are left out when encoding.
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)

    suspend fun saveErrorBarCloseState(uriString: String, close: Boolean) {
        val context = BaseApp.getInstance()
        // Each URI gets its own key, so closing the bar for one document does not affect the
        // others.
        val key = booleanPreferencesKey(APP_READER_ERROR_BAR_CLOSE.name + uriString)
        getReaderPreference(context).edit {
            it[key] = close
        }
    }

    suspend fun applyFavoriteVoiceOperation(operation: PendingFavoriteVoiceOperation) {
        updateVoicePreferenceAccountForOwner { account ->
            removePendingFavoriteOperation(operation, account)
        }
    }

    fun getVoiceIdList(): Flow<List<String>> {
        val context = BaseApp.getInstance()
        // This emits again on every preference change, not only owner changes. With no owner it
        // yields an empty list.
        return combine(voicePreferenceOwnerFlow, getReaderPreference(context).data) { owner, _ ->
            owner?.let { getVoicePreferenceAccountState(context, it.userId).allVoiceIds }
                ?: emptyList()
        }
    }

    suspend fun saveFirstLineIndentEnabled(enabled: Boolean) {
        val context = BaseApp.getInstance()
        getReaderPreference(context).edit {
            it[APP_READER_FIRST_LINE_INDENT_ENABLED] = enabled
        }
    }

    suspend fun saveVoiceIdsWithAddedAt(voiceIds: List<String>, addedAt: Map<String, Long>) {
        updateVoicePreferenceAccountForOwner { account ->
            mergeRecentVoices(addedAt, voiceIds, account)
        }
    }

    suspend fun getTtsHighAudioQualitySelected(): Boolean {
        val context = BaseApp.getInstance()
        // This is false until a value has been saved.
        return getReaderPreference(context).data.first()[APP_TTS_HIGH_AUDIO_QUALITY_SELECTED] ?: false
    }

    suspend fun getCustomBackgroundImageState(): BackgroundImageState {
        val context = BaseApp.getInstance()
        val rawValue = getReaderPreference(context).data.first()[APP_READER_CUSTOM_BACKGROUND]
            ?: return BackgroundImageState()
        // Values are clamped before the base color is resolved. Any decode or resolve failure is
        // logged and yields the default state.
        return runCatching {
            val state = Json.decodeFromString<BackgroundImageState>(rawValue).clamped()
            state.withResolvedBaseColorForSource(context)
        }.getOrElse { throwable ->
            ReaderLogger.error(
                "RecentVoicesManager",
                "getCustomBackgroundImageState error: ${throwable.message}"
            )
            BackgroundImageState()
        }
    }

    suspend fun saveFontColor(auto: Boolean, fontColor: Int) {
        val context = BaseApp.getInstance()
        // The in-memory cache is updated before the stored write, so it reflects the new choice
        // even while the edit is pending.
        cachedFlag = auto
        cachedInteger = fontColor
        // An automatic color leaves the recent list unchanged, so only manual picks are recorded.
        val newRecentColors = if (auto) {
            getRecentFontColors()
        } else {
            // Most recently used first with no duplicates, capped at six. For example, recent
            // [1,2,3,4,5,6] with a pick of 3 gives [3,1,2,4,5,6], and a pick of 7 gives
            // [7,1,2,3,4,5].
            val current = getRecentFontColors()
            (sequenceOf(fontColor) + current.asSequence().filter { it != fontColor })
                .toList()
                .take(6)
        }
        getReaderPreference(context).edit { preferences ->
            preferences[APP_READER_FONT_COLOR] = fontColor
            preferences[APP_READER_FONT_COLOR_AUTO] = auto
            preferences[APP_READER_RECENT_FONT_COLORS] = newRecentColors.joinToString(",")
        }
    }

    suspend fun getCustomBackgroundImageStateForAppearance(isNight: Boolean): BackgroundImageState {
        val backgroundState = getCustomBackgroundImageState()
        // Without an image there is nothing to tint, so the stored state is returned as is.
        if (!backgroundState.hasHref) {
            return backgroundState
        }
        val currentAppearance = getAppearance(isNight)
        // A custom background color takes precedence over the theme. Unlisted themes fall back to
        // LIGHT.
        val baseColorSource = when {
            currentAppearance.hasCustomBackgroundColor -> CustomBackgroundBaseColorSource.CUSTOM
            currentAppearance.colorMode == ReaderTheme.DarkTheme -> CustomBackgroundBaseColorSource.DARK
            currentAppearance.colorMode == ReaderTheme.YellowTheme -> CustomBackgroundBaseColorSource.YELLOW
            currentAppearance.colorMode == ReaderTheme.GreenTheme -> CustomBackgroundBaseColorSource.GREEN
            currentAppearance.colorMode == ReaderTheme.BlueTheme -> CustomBackgroundBaseColorSource.BLUE
            else -> CustomBackgroundBaseColorSource.LIGHT
        }
        // The preview href is cleared, and the stored base color is used only when no custom color
        // is set.
        return backgroundState.copy(
            previewHref = "",
            baseColor = currentAppearance.customBackgroundColor
                ?: resolveBaseColor(
                    BaseApp.getInstance(),
                    baseColorSource,
                    backgroundState.baseColor
                ),
            baseColorSource = baseColorSource,
        )
    }

    suspend fun getVolumeKeyPageTurnEnabled(): Boolean {
        val context = BaseApp.getInstance()
        return getReaderPreference(context).data.first()[APP_VOLUME_KEY_PAGE_TURN_ENABLED] ?: false
    }
}
