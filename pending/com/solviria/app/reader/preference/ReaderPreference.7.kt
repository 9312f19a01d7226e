package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.reader.translation.TranslationDisplayMode
import app.reader.settings.LegacyReaderSettings
import app.reader.settings.ReaderSettingsMapper
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import app.log.ReaderLogger
import app.header.config.LinkColorProvider
import org.readium.r2.navigator.preferences.TextAlign

object ReaderPreference {

    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    private val json = Json { configureJson(this) }
    private val mutex = Mutex()
    private var cachedDouble: Double? = null
    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    suspend fun loadNativeStyleInto(
        config: LinkColorProvider,
        nativeFontPath: String? = null,
    ) {
        val preferences = loadLegacyPreferencesManager().preferences.value
        val fontSize = preferences.w()
        val normalizedFontSize = fontSize ?: 1.0
        cachedDouble = normalizedFontSize
        // Missing legacy values fall back to fixed defaults, for example lineHeight 1.5 and
        // pageMarginPercent 0.0. Justify is on only for TextAlign.JUSTIFY, and a null scroll
        // counts as off.
        val nativeStyle = ReaderSettingsMapper.toNativeStyle(
            settings = LegacyReaderSettings(
                backgroundColor = preferences.b(),
                fontSize = fontSize ?: 1.0,
                letterSpacing = preferences.g() ?: 1.0,
                lineHeight = preferences.q() ?: 1.5,
                paragraphSpacing = preferences.n() ?: 1.0,
                pageMarginPercent = preferences.t() ?: 0.0,
                textAlignJustified = preferences.v() == TextAlign.JUSTIFY,
                scrollModeEnabled = preferences.scroll == true,
            ),
        )
        config.setIconSize(nativeStyle.textSizeSp)
        config.setLineSpacingExtra(nativeStyle.lineSpacingExtra)
        config.setTextSize(nativeStyle.paragraphSpacingDp)
        config.setElevation(nativeStyle.letterSpacingPx)
        config.setPaddingEnd(nativeStyle.horizontalPaddingDp)
        config.setPaddingTop(nativeStyle.horizontalPaddingDp)
        config.setBackButtonVisible(nativeStyle.isTextFullJustify)
        config.setSpacing(nativeStyle.pageAnimation)
        // One snapshot is read, so the one-hand, font and animation values all come from the same
        // stored state.
        val snapshot = BaseApp.getInstance().readerPreference.data.first()
        val oneHandedMode = snapshot[getNativeOneHand()]
        // Each override is applied only when its key is stored; otherwise the config keeps the
        // mapped value or its current one.
        if (oneHandedMode != null) {
            config.setVisible(oneHandedMode)
        }
        // An explicitly passed font path takes precedence over the stored one.
        val storedNativeFontPath = nativeFontPath ?: snapshot[getNativeTextFont()]
        if (storedNativeFontPath != null) {
            config.setTitleText(storedNativeFontPath)
        }
        // A stored page animation overrides the mapper's pageAnimation set above, because the
        // later setSpacing call wins.
        val nativeAnimationMode = snapshot[getNativePageAnim()]
        if (nativeAnimationMode != null) {
            config.setSpacing(nativeAnimationMode.toInt())
        }
    }

    suspend fun saveNativeOneHandedMode(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit {
            it[getNativeOneHand()] = enabled
        }
    }

    suspend fun clearBackgroundImage() {
        BaseApp.getInstance().readerPreference.edit {
            it.remove(getNativeBackgroundImage())
        }
    }

    suspend fun getGlobalRagOpenState(): Boolean {
        // A missing key reads as closed (false).
        return BaseApp.getInstance().readerPreference.data.first()[getGlobalRagOpenKey()] ?: false
    }

    suspend fun markReviewRatingPromptPending(sessionStartTime: Long, durationMs: Long) {
        val context = BaseApp.getInstance()
        val pendingSnapshot = mapOf(
            "sessionStartTime" to sessionStartTime,
            "durationMs" to durationMs,
        )
        context.readerPreference.edit { current ->
            current.applyReviewRatingPromptPending(pendingSnapshot)
        }
        ReaderLogger.log(
            "RecentVoicesManager",
            "markReviewRatingPromptPending: $sessionStartTime -> $durationMs",
        )
    }

    suspend fun saveNativePageAnim(pageAnim: Int) {
        BaseApp.getInstance().readerPreference.edit {
            it[getNativePageAnim()] = pageAnim
        }
        // The legacy layout mode is updated as well, so both stores hold the same page animation.
        updateLegacyReaderPreferences { current ->
            current.withLayoutMode(pageAnim)
        }
    }

    internal suspend fun clearGuestMigrationIfComplete() {
        // The mutex serializes this with other locked work in this object, and the single edit
        // removes all six keys together.
        mutex.withLock {
            BaseApp.getInstance().readerPreference.edit {
                it.remove(getGuestMigrationDraftKey())
                it.remove(getAuthPendingActionKey())
                it.remove(getLegacyRecentVoicesKey())
                it.remove(getLegacySelectedVoicesKey())
                it.remove(getLegacyTtsSelectedVoiceKey())
                it.remove(getLegacyTtsSpeedKey())
            }
        }
    }

    suspend fun getGlobalTranslationConfig(context: Context): TranslationConfig {
        val prefs = context.readerPreference.data.first()
        // The language falls back from the stored tag to the device locale's language, then to
        // English if normalization returns null.
        val targetLang = LanguageCodes.normalizeLanguageTag(
            prefs[getGlobalTranslationTargetLanguage()] ?: Locale.getDefault().language,
        ) ?: Locale.ENGLISH.language
        return TranslationConfig(
            sourceLang = null,
            targetLang = targetLang,
            displayMode =
                TranslationDisplayMode.fromValue(
                    prefs[getGlobalTranslationDisplayMode()],
                ),
        )
    }

    suspend fun markReviewRatingPromptShown() {
        BaseApp.getInstance().readerPreference.edit { current ->
            current.applyReviewRatingPromptShown()
        }
        ReaderLogger.log("RecentVoicesManager", "markReviewRatingPromptShown")
    }

}
