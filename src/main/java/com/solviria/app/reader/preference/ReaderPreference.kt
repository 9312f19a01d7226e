/*
 * Stores the reader's settings in the app's preferences DataStore (readerPreference), plus the
 * reader's style settings in a separate EPUB navigator preference store, through one singleton of
 * suspend getters and setters and Flows. Most getters read a snapshot with data.first() and fall
 * back to a fixed default, and most setters write one or a few keys inside a single edit
 * transaction. A few values (day and night theme, font colour, text scale) are also kept in
 * in-memory fields, so non-suspending getters can answer once a suspend read or a save has filled
 * them. Favourite, recent and pending voices live in one JSON store keyed by owner key, and
 * changes decode it, transform one account and encode it back under a mutex. Owner-scoped calls do
 * nothing until switchVoicePreferenceOwner has set an owner, and appearance reads and writes first
 * run a one-time migration guarded by a version number.
 */
package com.solviria.app.reader.preference

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.local.VoicePreferenceAccountState
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState
import com.solviria.app.reader.data.model.local.withResolvedLegacyRecentVoices
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.model.CustomBackgroundBaseColorSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.readium.r2.navigator.epub.EpubPreferences
import app.model.ReaderTheme
import android.content.res.Resources
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.local.PendingRecentVoice
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import kotlin.math.absoluteValue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import app.log.ReaderLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.translation.TranslationConfig
import com.solviria.app.reader.translation.TranslationDisplayMode
import com.squareup.moshi.Types
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.emitAll
import java.util.Locale
import app.network.api.ErrorItem
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import app.reader.settings.LegacyReaderSettings
import app.reader.settings.ReaderSettingsMapper
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import app.header.config.LinkColorProvider
import org.readium.r2.navigator.preferences.TextAlign
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.data.model.local.PendingVoicePreferenceBatch
import com.solviria.app.reader.data.model.local.VoicePreferenceOwnerType
import com.solviria.app.reader.data.model.local.VoicePreferenceReference
import com.solviria.app.reader.data.model.local.pendingOwnerKeys
import backgroundmusic.BackgroundMusicSettings
import backgroundmusic.BackgroundMusicSelection
import androidx.datastore.preferences.core.longPreferencesKey
import com.solviria.app.reader.tts.TtsLoopPlaybackMode
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import com.solviria.app.reader.Reader
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import com.squareup.moshi.Moshi

/**
 * A single process-wide instance, so every in-memory field below is shared by all callers and
 * outlives any one screen or book.
 */
object ReaderPreference {

    /**
     * DataStore keys compare by name and type, so this key, readerEntryGuideCompletedKey and
     * ENTRY_GUIDE_COMPLETED all address the same stored flag.
     */
    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    /**
     * With ignoreUnknownKeys, stored JSON that has fields the current classes lack still decodes
     * instead of throwing; the init block later assigns an equivalent instance.
     */
    private var json: Json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * In-memory day theme, null until getColorMode reads it or a save sets it; cachedColorMode is
     * a delegate onto this same field.
     */
    private var colorMode: ReaderTheme? = null
    /**
     * In-memory night theme, filled by getColorModeInNight and overwritten by saveColorInNight and
     * the PDF theme saves.
     */
    private var nightColorMode: ReaderTheme? = null
    private var reduceMotionValue: Boolean? = null
    private var lineSpacingValue: Int? = null
    /**
     * The current voice-preference owner; while it is null, owner-scoped updates return without
     * writing and the voice-id Flows emit empty lists. Only switchVoicePreferenceOwner assigns it.
     */
    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)
    /**
     * Serializes read-modify-write cycles on the voice preference store JSON; kotlinx Mutex is not
     * reentrant, so code already holding it must not call another method that locks it.
     */
    private var mutex = Mutex()
    /**
     * The EPUB preference manager, created once by loadLegacyPreferencesManager and reused by
     * every later call.
     */
    private var cachedEpubPreferences: PreferencesManager<EpubPreferences>? = null
    /**
     * Keeps each read-transform-set of the EPUB preferences whole, so two concurrent style changes
     * cannot both read the same old value and drop one update.
     */
    private val legacyMutex = Mutex()
    /**
     * Last EPUB font size seen by getFontSizeFlow; getFontSize returns it.
     */
    private var fontSize: Double? = null
    /**
     * Same stored name as readerErrorTypesKey and READER_ERROR_TYPES, so setErrorTypes writing
     * here is what getErrorTypes reads back.
     */
    internal val errorTypesKey = stringPreferencesKey("reader_error_types")

    /**
     * Read-only snapshot of the voice store without the mutex; a missing or undecodable value
     * yields a default store rather than an error.
     */
    private suspend fun getVoicePreferenceStore(): VoicePreferenceStoreState {
        val preferences = BaseApp.getInstance().readerPreference.data.first()
        return decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
    }

    /**
     * Merges the server's recent voices into one account. Map addition lets incoming times replace
     * local ones for the same id; zero or negative incoming times are dropped first so they never
     * overwrite a real local time. The merged id list is ordered by sortByAddedAt against those
     * times, cut to 20, and the time map is then trimmed to exactly the ids that survived.
     */
    private fun applySyncedRecentVoices(
        incomingAddedAt: Map<String, Long>,
        incomingVoiceIds: List<String>,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState {
        // Only entries with a real timestamp take part in the merge.
        val mergedAddedAt = account.recentVoiceAddedAt + incomingAddedAt.filter { it.value > 0L }
        // Sorting happens before take(20), so the cut keeps the first 20 in the sorted order
        // rather than in arrival order.
        val recentVoiceIds = sortByAddedAt(
            mergeVoiceIdsLimited(account.recentVoiceIds, incomingVoiceIds, Int.MAX_VALUE),
            mergedAddedAt,
        ).take(20)
        // Keeping the time map limited to the kept ids stops timestamps for dropped voices from
        // piling up in the stored JSON.
        return account.copy(
            recentVoiceIds = recentVoiceIds,
            recentVoiceAddedAt = mergedAddedAt.filterKeys { it in recentVoiceIds },
        )
    }

    /**
     * Records one use of a voice: its time is set, any older copy of the id is removed so it
     * appears once, and the list is re-sorted by time and capped at 20.
     */
    private fun addRecentVoice(
        voiceId: String,
        addedAt: Long,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState {
        // Map plus pair replaces an earlier time for the same voice, so re-using a voice refreshes
        // its timestamp.
        val recentVoiceAddedAt = account.recentVoiceAddedAt + (voiceId to addedAt)
        // The new voice goes first; at most 20 recent voices are kept.
        val recentVoiceIds = sortByAddedAt(
            listOf(voiceId) + account.recentVoiceIds.filter { it != voiceId },
            recentVoiceAddedAt,
        ).take(20)
        return account.copy(
            recentVoiceIds = recentVoiceIds,
            recentVoiceAddedAt = recentVoiceAddedAt.filterKeys { it in recentVoiceIds },
        )
    }

    /**
     * Owner-scoped wrapper: without a current owner the transform is not applied and nothing is
     * written.
     */
    private suspend fun updateCurrentVoicePreferenceAccount(
        transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState,
    ) {
        val owner = voicePreferenceOwnerFlow.value ?: return
        // The owner's key, not its user id, selects the account inside the store.
        updateVoicePreferenceAccount(owner.key, transform)
    }

    /**
     * Applies a pure transform to one account of the voice store. The whole store is decoded, the
     * one account replaced, and the store encoded back, all inside the mutex and a single
     * DataStore edit, so other accounts are carried over untouched.
     */
    private suspend fun updateVoicePreferenceAccount(
        ownerKey: String,
        transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState,
    ) {
        // The mutex covers the whole edit, so this cycle cannot interleave with setVoiceMap, owner
        // switching or empty-account pruning.
        mutex.withLock {
            BaseApp.getInstance().readerPreference.edit { preferences ->
                val store = decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
                // An owner with no stored account starts from a default account, so the first
                // change for a new owner creates its entry.
                val account = store.accounts[ownerKey] ?: VoicePreferenceAccountState()
                // Map addition replaces the entry for ownerKey and leaves every other owner's
                // account as decoded.
                preferences[voicePreferenceStoreV2] = json.encodeToString(
                    VoicePreferenceStoreState.serializer(),
                    store.copy(accounts = store.accounts + (ownerKey to transform(account))),
                )
            }
        }
    }

    /**
     * Builds the EPUB preference manager from the navigator DataStore on first use and returns the
     * cached instance afterwards.
     */
    private suspend fun loadLegacyPreferencesManager(): PreferencesManager<EpubPreferences> {
        val cached = cachedEpubPreferences
        if (cached != null) return cached

        val factory: PreferencesManagerFactory<EpubPreferences> =
            EpubPreferencesManagerFactory(BaseApp.getInstance().navigatorPreferencesDataStore)
        // The manager name selects which stored EPUB preference set is loaded; it has to stay the
        // same for saved settings to be found again.
        return factory
            .createPreferenceManager("user_setting_preference_epub")
            .also { cachedEpubPreferences = it }
    }

    /**
     * Every native style setter goes through here, so each change is applied to the latest EPUB
     * preferences value rather than a stale copy.
     */
    private suspend fun updateLegacyReaderPreferences(
        transform: (EpubPreferences) -> EpubPreferences,
    ) {
        legacyMutex.withLock {
            val manager = loadLegacyPreferencesManager()
            // Reads the manager's current preferences value, so a transform sees the result of the
            // previous update made under this lock.
            val nextPreferences = transform(manager.preferences.value)
            manager.setPreferences(nextPreferences)
        }
    }

    /** Renders the background image for its new base colour; gives the rendered file's href. */
    private fun BackgroundImageState.withResolvedBaseColorForSourceRamp(context: Context): String =
        CustomBackgroundImageProcessor.renderAndSaveBackground(context, this).renderedHref

    /**
     * Maps only Dark to the DARK source; every other theme, including Yellow, Green and Blue, maps
     * to LIGHT.
     */
    private fun ReaderTheme.resolveBaseColorSource(): CustomBackgroundBaseColorSource {
        return if (this == ReaderTheme.Dark) {
            CustomBackgroundBaseColorSource.DARK
        } else {
            CustomBackgroundBaseColorSource.LIGHT
        }
    }

    /**
     * Brings a background image's base colour in line with its colour source. If the resolved
     * colour already matches, the same object is returned and no rendering happens; otherwise the
     * rendered href is cleared and, on Android versions before S, the image is rendered again for
     * the new colour off the main thread.
     */
    private suspend fun BackgroundImageState.withResolvedBaseColorForSource(
        context: Context,
    ): BackgroundImageState {
        // For CUSTOM the stored colour is passed back unchanged, so a custom-source image always
        // takes the early return below.
        val resolvedBaseColor = resolveBaseColor(
            context = context,
            baseColorSource = baseColorSource,
            customBaseColor = baseColor,
        )
        if (resolvedBaseColor == baseColor) {
            // Returning this unchanged avoids a disk render on every read when nothing changed.
            return this
        }

        // Clearing renderedHref marks the old rendered file as no longer matching the new base
        // colour.
        val updatedBackgroundImage = copy(
            baseColor = resolvedBaseColor,
            renderedHref = "",
        )
        // Below API 31 (S), an image with a source href is rendered again; from S on the rendered
        // href stays empty after a colour change.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && updatedBackgroundImage.hasHref) {
            // Rendering and saving the bitmap runs on the Default dispatcher rather than on the
            // caller's thread.
            withContext(Dispatchers.Default) {
                updatedBackgroundImage.copy(
                    renderedHref = updatedBackgroundImage.withResolvedBaseColorForSourceRamp(context),
                )
            }
        } else {
            updatedBackgroundImage
        }
    }

    /**
     * Per-book translation keys are the fixed prefix plus the book id, so each book has its own
     * entries; saveBookTranslationConfig skips blank ids so no shared blank-id entry is written.
     */
    internal fun bookTranslationDisplayModeKey(bookId: String): Preferences.Key<Int> =
        intPreferencesKey("book_translation_display_mode_$bookId")

    internal fun bookTranslationEnabledKey(bookId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("book_translation_enabled_$bookId")

    /**
     * Masks uiMode down to its night bits, so other mode flags (such as the UI type) do not affect
     * the result.
     */
    private fun isNightMode(context: Context): Boolean {
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Marks that a book has its own translation settings; without it
     * getEffectiveBookTranslationConfig falls back to the global config.
     */
    internal fun bookTranslationInitializedKey(bookId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("book_translation_initialized_$bookId")

    /**
     * The remembered language pair is stored as a plain string per book.
     */
    internal fun bookTranslationRememberedPairKey(bookId: String): Preferences.Key<String> =
        stringPreferencesKey("book_translation_remembered_pair_$bookId")

    internal fun bookTranslationSourceKey(bookId: String): Preferences.Key<String> =
        stringPreferencesKey("book_translation_source_$bookId")

    internal fun bookTranslationTargetKey(bookId: String): Preferences.Key<String> =
        stringPreferencesKey("book_translation_target_$bookId")

    private var cachedFlag: Boolean? = null

    /**
     * Set by loadNativeStyleInto to the loaded font-size factor (1.0 when none is stored).
     */
    private var cachedDouble: Double? = null

    /**
     * Same stored name as errorTypesKey; getErrorTypes reads through this key.
     */
    private val readerErrorTypesKey = stringPreferencesKey("reader_error_types")

    /**
     * true selects the night key, false the light key; the two flags are independent, so day and
     * night can each have a custom colour on or off.
     */
    private fun Boolean.selectBooleanKey(): Preferences.Key<Boolean> =
        if (this) customBackgroundColorActiveInNight else customBackgroundColorActiveInLight

    /**
     * Same day/night choice for the stored colour value itself.
     */
    private fun Boolean.selectIntegerKey(): Preferences.Key<Int> =
        if (this) customBackgroundColorInNight else customBackgroundColorInLight

    /**
     * Lets other code in the module read or write the active flag without knowing the concrete day
     * and night keys.
     */
    internal fun customBackgroundActiveKey(isNight: Boolean): Preferences.Key<Boolean> = isNight.selectBooleanKey()
    internal fun customBackgroundColorKey(isNight: Boolean): Preferences.Key<Int> = isNight.selectIntegerKey()

    /**
     * No separator between prefix and bookKey; the key must be built the same way for save and
     * read.
     */
    private fun bookReadingModeKey(bookKey: String): Preferences.Key<Int> =
        intPreferencesKey("book_reading_mode_" + bookKey)


    /**
     * Decodes a stored highlight-colour list. Null input or a parse failure gives an empty list
     * (the failure is logged). The filter drops entries whose hue or tone is NaN or infinite,
     * since those compare false against Float.MAX_VALUE; distinct keeps the first of equal entries
     * and take(6) caps the result, e.g. [A, A, B] becomes [A, B].
     */
    internal fun decodeTtsHighlightColors(json: String?): List<TtsCustomHighlightColor> {
        if (json == null) return emptyList()
        // Decodes with the default Json, whose unknown-key handling is stricter than the json
        // field's; any exception ends in the empty list.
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
     * A null value decodes as "[]", so a missing key gives an empty list, as does malformed JSON.
     */
    internal fun decodeVoiceIdList(json: String?): List<String> =
        runCatching { Json.decodeFromString<List<String>>(json ?: "[]") }
            .onFailure { exception -> ReaderLogger.error("RecentVoicesManager", "decode voice id list failed: ${exception.message}") }
            .getOrDefault(emptyList())

    /**
     * A missing value decodes as "{}"; any decoding error is logged and a fresh default store is
     * returned instead of throwing.
     */
    internal fun decodeVoicePreferenceStore(json: String?): VoicePreferenceStoreState =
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
                // Both id and type must match, so the same voice id under a different type stays
                // in the queue next to the new entry.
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
        // Favouriting moves the id to the front and removes any older copy, e.g. [b, a]
        // favouriting a gives [a, b]; unfavouriting just removes it.
        val favoriteVoiceIds = if (isFavorite) {
            listOf(voiceId) + account.favoriteVoiceIds.filter { it != voiceId }
        } else {
            account.favoriteVoiceIds.filter { it != voiceId }
        }
        return account.copy(
            favoriteVoiceIds = favoriteVoiceIds,
            favoriteVoiceAddedAt = if (isFavorite) {
                // The added time is replaced for a re-favourited voice.
                account.favoriteVoiceAddedAt + (voiceId to addedAt)
            } else {
                // Map minus key drops the timestamp together with the id, so the two stay in step.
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
        // Incoming times replace local ones for the same id, but only positive ones take part, so
        // a server time of 0 cannot erase a known local time.
        val mergedAddedAt = account.favoriteVoiceAddedAt + addedAtMap.filter { it.value > 0L }
        // Local and incoming favourite ids are combined before ordering; unlike the recent list,
        // no count cap is applied here.
        val mergedVoiceIds = combineVoiceIds(account.favoriteVoiceIds, voiceIds)
        // The final order comes from the merged timestamps, not from the order of either input
        // list.
        val sortedVoiceIds = sortByAddedAt(mergedVoiceIds, mergedAddedAt)
        // Timestamps are kept only for ids in the merged list, so the stored map never refers to a
        // voice that is no longer a favourite.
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
                // Matching on both id and type means the newest operation for a voice replaces
                // earlier ones for that same voice and type; the queue has no size cap.
                it.voiceId == operation.voiceId && it.voiceType == operation.voiceType
            }
        )

    /**
     * Gives the base colour a background image is tinted against. LIGHT and DARK read the reader
     * background colour under a forced day or night configuration, so the result does not depend
     * on the device's current night mode; the preset tints read fixed colour resources, and CUSTOM
     * returns the caller's colour.
     */
    private fun resolveBaseColor(
        context: Context,
        baseColorSource: CustomBackgroundBaseColorSource,
        customBaseColor: Int,
    ): Int = when (baseColorSource) {
        // Same resource, read under a day configuration.
        CustomBackgroundBaseColorSource.LIGHT ->
            ResourcesCompat.getColor(context.getThemedResources(false), R.color.reader_color_reader_bg, null)
        // Same resource, read under a night configuration, which can resolve to a different
        // colour.
        CustomBackgroundBaseColorSource.DARK ->
            ResourcesCompat.getColor(context.getThemedResources(true), R.color.reader_color_reader_bg, null)
        CustomBackgroundBaseColorSource.YELLOW -> ContextCompat.getColor(context, R.color.reader_color_bg_yellow)
        CustomBackgroundBaseColorSource.GREEN -> ContextCompat.getColor(context, R.color.reader_color_bg_green)
        CustomBackgroundBaseColorSource.BLUE -> ContextCompat.getColor(context, R.color.reader_color_bg_blue)
        // CUSTOM has no resource; the colour chosen by the user is passed through unchanged.
        CustomBackgroundBaseColorSource.CUSTOM -> customBaseColor
    }

    /**
     * Sets both in-memory themes to the same value and writes the theme id under the PDF
     * colour-mode key, so the day and night getters agree until one of them is saved again.
     */
    private suspend fun savePdfColorModeValues(colorMode: ReaderTheme) {
        val app = BaseApp.getInstance()
        this.colorMode = colorMode
        nightColorMode = colorMode
        app.readerPreference.edit { prefs ->
            prefs[getPdfColorModeKey()] = colorMode.id
        }
    }

    /**
     * Picks the built-in background image for a theme: variant "two" when the href contains
     * "_two.", otherwise "one"; folder "black" for Dark and "white" for every other theme.
     * Example: "…_white_two.webp" with Dark gives "background/ic_reader_bg_image_black_two.webp".
     */
    private fun buildBackgroundImagePath(
        backgroundImageHref: String,
        colorMode: ReaderTheme,
    ): String {
        val suffix = if (backgroundImageHref.contains("_two.")) "two" else "one"
        val folder = if (colorMode == ReaderTheme.Dark) {
            "black"
        } else {
            "white"
        }
        return "background/ic_reader_bg_image_${folder}_$suffix.webp"
    }

    /**
     * A fixed dark grey built from RGB 19, 19, 22 with full alpha.
     */
    private fun getDefaultNightBackgroundColor(): Int = Color.rgb(19, 19, 22)

    /**
     * Resolves the theme's own colour resource under that theme's own day or night configuration,
     * so a night theme reads its night value even during the day.
     */
    private fun resolveColorModeBackground(colorMode: ReaderTheme): Int =
        ResourcesCompat.getColor(BaseApp.getInstance().getThemedResources(colorMode.isNight), colorMode.colorRes, null)

    /**
     * 按指定的日/夜模式生成对应配置的 Resources
     */
    /** Resources under the day or night configuration, to read a theme's background colour. */
    internal fun themeBackgroundColor(context: Context, isDarkMode: Boolean): Resources =
        context.getThemedResources(isDarkMode)

    /**
     * Returns resources for a forced day or night mode without changing the context's own
     * configuration. The configuration is copied, its night bits cleared and replaced, and a
     * configuration context is created from it. Example: uiMode NIGHT_YES|TYPE_NORMAL with isNight
     * false becomes TYPE_NORMAL|NIGHT_NO.
     */
    private fun Context.getThemedResources(isNight: Boolean): Resources {
        val configuration = Configuration(resources.configuration)
        // inv() of the night mask keeps every other uiMode bit, so only the night part is
        // replaced.
        configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (isNight) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        return createConfigurationContext(configuration).resources
    }

    /**
     * Brings older appearance and voice keys up to the current layout in one DataStore edit, so
     * either all migrated values are written or none are. Once version 3 is stored the block
     * returns without changes, so callers can run it before every appearance read or write.
     */
    private suspend fun ensureAppearanceMigration() {
        val context = BaseApp.getInstance()
        context.readerPreference.edit { prefs ->
            if (prefs[getReaderAppearanceMigrationVersion()] == 3) return@edit

            // Only theme ids that still exist as templates survive; ids of removed themes are
            // dropped from the stored set.
            val availableColorModes = ReaderTheme.allTemplate().map { it.id }.toSet()
            // filterTo(mutableSetOf()) builds an insertion-ordered set, so iteration order follows
            // the stored order.
            val migratedSelectedColorModes = (prefs[getSelectedColorModesKey()] ?: emptySet())
                .filterTo(mutableSetOf()) { it in availableColorModes }
            // Themes marked by their old per-theme selected flag are added to the set, so
            // selections kept in either format survive.
            ReaderTheme.allTemplate().forEach { theme ->
                if (prefs[theme.selectedKey] == true && theme.id !in migratedSelectedColorModes) {
                    migratedSelectedColorModes += theme.id
                }
            }
            // At least one theme stays selected; an empty result falls back to Light.
            if (migratedSelectedColorModes.isEmpty()) {
                migratedSelectedColorModes += ReaderTheme.Light.id
            }
            // Rewrites every per-theme flag from the set, so both stored formats agree afterwards.
            // Example: stored set {Light, a removed id} plus Dark's flag true gives {Light, Dark},
            // with only those two flags true.
            ReaderTheme.allTemplate().forEach { theme ->
                prefs[theme.selectedKey] = migratedSelectedColorModes.contains(theme.id)
            }
            // The cleaned set replaces the stored one.
            prefs[getSelectedColorModesKey()] = migratedSelectedColorModes

            // Copies the old single custom colour into the day key, then the night key, only where
            // those are still empty.
            migrateCustomBackground(prefs, ReaderTheme.Light)
            migrateCustomBackground(prefs, ReaderTheme.Dark)

            // An empty or unreadable voice list is replaced by one default voice id, which is also
            // written back, so the steps below always have at least one id.
            var storedVoiceIds = decodeVoiceIdList(prefs[getTtsVoiceIdKey()])
            if (storedVoiceIds.isEmpty()) {
                storedVoiceIds = listOf("zh-voice-default")
                prefs[getTtsVoiceIdKey()] = Json.encodeToString(storedVoiceIds)
            }
            // Selected voices are limited to ids that are still in the stored voice list.
            val migratedSelectedVoiceIds = (prefs[getTtsSelectedVoiceIdsKey()] ?: emptySet())
                .filterTo(mutableSetOf()) { it in storedVoiceIds }
            // When no selection survives, the first stored voice becomes the only selection.
            if (migratedSelectedVoiceIds.isEmpty()) {
                migratedSelectedVoiceIds += storedVoiceIds.first()
            }
            // The last-used voice is kept when it is still selected; otherwise it becomes the
            // first selected voice. Example: stored [v1, v2], selected {v2}, last v3 gives last
            // v2.
            val currentVoiceId = prefs[getTtsLastVoiceIdKey()]
            prefs[getTtsLastVoiceIdKey()] = if (currentVoiceId in migratedSelectedVoiceIds) {
                // This branch runs only when the value was found in the set, so it is not null
                // here.
                currentVoiceId!!
            } else {
                // The set is non-empty by this point, so first() cannot throw.
                migratedSelectedVoiceIds.first()
            }
            prefs[getTtsSelectedVoiceIdsKey()] = migratedSelectedVoiceIds
            // Decoding already filters invalid colours and caps the list at six entries.
            val decodedHighlightColors = decodeTtsHighlightColors(prefs[getTtsCustomColorListKey()])
            prefs[getTtsCustomColorListKey()] = Json.encodeToString(
                if (decodedHighlightColors.isEmpty()) {
                    // An empty list is replaced by a single default highlight colour.
                    listOf(TtsCustomHighlightColor.DEFAULT)
                } else {
                    decodedHighlightColors.take(6)
                }
            )
            // Writes an explicit false when the flag is missing; a stored true is left as it is.
            if (prefs[getTtsUseBaseHighlightColorKey()] != true) {
                prefs[getTtsUseBaseHighlightColorKey()] = false
            }
            // Written last in the same edit, so the version is only stored together with the
            // migrated values.
            prefs[getReaderAppearanceMigrationVersion()] = 3
        }
    }

    /**
     * 读取日/夜模式下的自定义背景颜色，未设置时返回默认颜色
     */
    suspend fun getCustomBackgroundColor(isNight: Boolean): Int {
        // Migration first, so a colour stored under the old single key has been copied into the
        // day or night key before it is read.
        ensureAppearanceMigration()
        // Without a stored colour for that mode, the fixed int below is returned.
        return BaseApp.getInstance().readerPreference.data
            .first()[isNight.selectIntegerKey()]
            ?: -1647122
    }

    private var cachedInteger: Int? = null
    /**
     * One close flag per document: the key is the errorBarClose name with the URI string appended.
     */
    suspend fun saveErrorBarCloseState(uriString: String, close: Boolean) {
        val context = BaseApp.getInstance()
        val key = booleanPreferencesKey(errorBarClose.name + uriString)
        context.readerPreference.edit {
            it[key] = close
        }
    }

    /**
     * Rewrites the current owner's voice preference account with [transform]; without an owner
     * nothing is stored.
     */
    private suspend fun updateVoicePreferenceAccountForOwner(
        transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState,
    ) {
        // Without a current owner the method returns and nothing is written.
        val owner = voicePreferenceOwnerFlow.value ?: return
        // The account is rewritten inside this edit through the overload that takes the open
        // MutablePreferences; this method does not take mutex itself, unlike
        // updateVoicePreferenceAccount(ownerKey, …).
        BaseApp.getInstance().readerPreference.edit { preferences ->
            updateVoicePreferenceAccount(preferences, owner.key, transform)
        }
    }

    /** Queues a favourite change made while it could not reach the server, newest first. */
    suspend fun enqueuePendingFavorite(operation: PendingFavoriteVoiceOperation) {
        // Newest first; an older queued operation for the same voice id and type is replaced, and
        // there is no size cap.
        updateVoicePreferenceAccountForOwner { account ->
            addPendingFavoriteOperation(operation, account)
        }
    }

    /**
     * Drops every queued operation for the same voice id and type, not just an exactly equal one.
     */
    suspend fun applyFavoriteVoiceOperation(operation: PendingFavoriteVoiceOperation) {
        updateVoicePreferenceAccountForOwner { account ->
            removePendingFavoriteOperation(operation, account)
        }
    }

    /**
     * Emits the current owner's recent and favourite ids together, recent first and without
     * duplicates. It recomputes on any owner change or preference change; the preference value
     * itself is ignored and the account is looked up again by user id.
     */
    fun getVoiceIdList(): Flow<List<String>> {
        val context = BaseApp.getInstance()
        // combine emits once both sources have a value; a null owner gives an empty list.
        return combine(voicePreferenceOwnerFlow, context.readerPreference.data) { owner, _ ->
            owner?.let { getVoicePreferenceAccountState(context, it.userId).allVoiceIds }
                ?: emptyList()
        }
    }

    /**
     * Stores the native first-line-indent switch; getFirstLineIndentEnabled reads it with a
     * default of true.
     */
    suspend fun saveFirstLineIndentEnabled(enabled: Boolean) {
        val context = BaseApp.getInstance()
        context.readerPreference.edit {
            it[firstLineIndentEnabled] = enabled
        }
    }

    /** The owner's stored favourite (engine) and recent voice ids, and the saved remote voice list. */
    suspend fun getFavoriteVoiceIds(): List<String> = getFavoriteVoiceIdList().first()
    fun favoriteVoiceEngines(): Flow<List<String>> = getFavoriteVoiceIdList()
    suspend fun getRecentVoiceIds(): List<String> =
        readVoiceIdList(voicePreferenceOwnerFlow.value, BaseApp.getInstance().readerPreference.data.first())
    suspend fun saveVoices(voices: List<RemoteVoice>) = setRemoteVoiceList(voices)

    /** The current voice-preference owner (null before one is set). */
    fun currentOwner(): VoicePreferenceOwner? = voicePreferenceOwnerFlow.value
    /**
     * Returns the owner's key (the string used to select its account), not the user id.
     */
    fun currentOwnerId(): String? = voicePreferenceOwnerFlow.value?.key

    /** Marks or unmarks a favourite voice of the current owner at [addedAt]. */
    suspend fun saveFavoriteVoice(voiceId: String, isFavorite: Boolean, addedAt: Long) =
        updateVoicePreferenceAccountForOwner { account -> updateFavoriteVoice(isFavorite, voiceId, addedAt, account) }

    /** The server's recent voices (engines with their added times), merged into the owner's list. */
    suspend fun setRecentEngineVoices(engines: List<String>, createdTimestampsByEngine: Map<String, Long>) =
        saveVoiceIdsWithAddedAt(engines, createdTimestampsByEngine)

    /** The server's favourite voices (engines with their added times), merged into the owner's list. */
    suspend fun saveFavoriteVoiceEngines(engines: List<String>, addedAtMap: Map<String, Long>) =
        updateVoicePreferenceAccountForOwner { account -> mergeFavoriteVoices(addedAtMap, engines, account) }

    /** With the playback-id -> voice map known, legacy recent voices become pending recent voices. */
    suspend fun setVoiceMap(referencesByPlaybackId: Map<String, VoicePreferenceReference>) {
        // Resolves legacy recent voices against the playback-id map under the mutex, with 20
        // passed as the limit.
        mutex.withLock {
            BaseApp.getInstance().readerPreference.edit { preferences ->
                val store = decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
                val updated = store.withResolvedLegacyRecentVoices(referencesByPlaybackId, 20)
                // The store is only written back when resolution changed something, so repeated
                // calls with nothing left to resolve leave DataStore untouched.
                if (updated != store) {
                    preferences[voicePreferenceStoreV2] = json.encodeToString(VoicePreferenceStoreState.serializer(), updated)
                }
            }
        }
    }

    /**
     * Applies server recent voices through applySyncedRecentVoices, so the result is sorted by
     * time and capped at 20.
     */
    suspend fun saveVoiceIdsWithAddedAt(voiceIds: List<String>, addedAt: Map<String, Long>) {
        updateVoicePreferenceAccountForOwner { account ->
            applySyncedRecentVoices(addedAt, voiceIds, account)
        }
    }

    /**
     * Defaults to false when never saved.
     */
    suspend fun getTtsHighAudioQualitySelected(): Boolean {
        val context = BaseApp.getInstance()
        return context.readerPreference.data.first()[ttsHighAudioQualitySelected] ?: false
    }

    /**
     * Reads the stored custom background, clamps it and reconciles its base colour (which can
     * render the image again on older Android). A missing value gives a default state; any
     * exception while decoding or rendering is logged and also gives the default state. The
     * reconciled state is returned but not written back.
     */
    suspend fun getCustomBackgroundImageState(): BackgroundImageState {
        val context = BaseApp.getInstance()
        val rawValue = context.readerPreference.data.first()[customBackgroundImageState]
            ?: return BackgroundImageState()
        return runCatching {
            // clamped() runs before colour resolution, so resolution works on values already in
            // range.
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

    /**
     * Saves the font colour and whether it follows the theme. The in-memory fields are set before
     * the write, so the non-suspending getters see the new value at once. Auto mode keeps the
     * recent list as it is; otherwise the colour moves to the front without duplicates, capped at
     * six, e.g. [c1…c6] choosing c3 gives [c3, c1, c2, c4, c5, c6].
     */
    suspend fun saveFontColor(auto: Boolean, fontColor: Int) {
        val context = BaseApp.getInstance()
        cachedFontColorAuto = auto
        cachedFontColor = fontColor
        val newRecentColors = if (auto) {
            getRecentFontColors()
        } else {
            val current = getRecentFontColors()
            (sequenceOf(fontColor) + current.asSequence().filter { it != fontColor })
                .toList()
                .take(6)
        }
        // The key is written with its full package name because the parameter fontColor hides the
        // top-level key of the same name; colour, auto flag and recent list are stored in one
        // edit.
        context.readerPreference.edit { preferences ->
            preferences[com.solviria.app.reader.preference.fontColor] = fontColor
            preferences[fontColorAuto] = auto
            preferences[recentFontColors] = Json.encodeToString(newRecentColors)
        }
    }

    /**
     * Returns the custom background adjusted for the day or night appearance without saving it. An
     * image without an href is returned as read. Otherwise the colour source follows the
     * appearance: an active custom colour wins, then the Dark, Yellow, Green and Blue themes, and
     * anything else is LIGHT. The rendered href is cleared and the base colour set to the custom
     * colour or the colour resolved for that source.
     */
    suspend fun getCustomBackgroundImageStateForAppearance(isNight: Boolean): BackgroundImageState {
        val backgroundState = getCustomBackgroundImageState()
        if (!backgroundState.hasHref) {
            return backgroundState
        }
        val currentAppearance = getAppearance(isNight)
        // The order matters: a custom colour overrides the theme even when the theme is Dark.
        val baseColorSource = when {
            currentAppearance.hasCustomBackgroundColor -> CustomBackgroundBaseColorSource.CUSTOM
            currentAppearance.colorMode == ReaderTheme.Dark -> CustomBackgroundBaseColorSource.DARK
            currentAppearance.colorMode == ReaderTheme.Yellow -> CustomBackgroundBaseColorSource.YELLOW
            currentAppearance.colorMode == ReaderTheme.Green -> CustomBackgroundBaseColorSource.GREEN
            currentAppearance.colorMode == ReaderTheme.Blue -> CustomBackgroundBaseColorSource.BLUE
            else -> CustomBackgroundBaseColorSource.LIGHT
        }
        // renderedHref is cleared here and nothing is rendered, so callers get a state that still
        // has to be rendered for this colour.
        return backgroundState.copy(
            renderedHref = "",
            baseColor = currentAppearance.customBackgroundColor
                ?: resolveBaseColor(
                    BaseApp.getInstance(),
                    baseColorSource,
                    backgroundState.baseColor
                ),
            baseColorSource = baseColorSource,
        )
    }

    /**
     * Volume-key page turning is on unless it was saved as off.
     */
    suspend fun getVolumeKeyPageTurnEnabled(): Boolean {
        val context = BaseApp.getInstance()
        return context.readerPreference.data.first()[volumeKeyPageTurnEnabled] ?: true
    }
    private var cachedTheme: ReaderTheme? = null

    private var secondaryCachedTheme: ReaderTheme? = null

    private var cachedIntValue: Int? = null

    private var cachedDoubleValue: Double? = null
    
    /**
     * Save a font preference string for a given language code.
     */
    suspend fun saveFontPreference(language: String, fontName: String) {
        // Reads the stored language-to-font map, replaces the entry for one language and writes
        // the whole map back.
        ReaderLogger.debug("RecentVoicesManager", "saveFontPreference: language=$language, fontName=$fontName")
        val context = BaseApp.getInstance()

        val preferences = context.readerPreference.data.first()
        // A missing map is read as "{}", so the first save starts from an empty map.
        val fontPreferenceJsonString = preferences[fontPreference] ?: "{}"
        // A parse failure is printed and yields an empty map, so a corrupt value is replaced by a
        // map holding only the new entry.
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

        // Sets or replaces the entry, e.g. {"zh": "A"} saving ("en", "B") gives {"zh": "A", "en":
        // "B"}, and saving ("zh", "C") replaces "A".
        currentFontsMap[language] = fontName

        // indent("") gives compact JSON; if serialization throws, an empty string is stored in
        // place of the map.
        val updatedJsonString = try {
            val moshi = MoshiProvider.getMoshi()
            val type = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
            moshi.adapter<Map<String, String>>(type).indent("").toJson(currentFontsMap)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // A separate edit from the read above, so the map written is the one built from that
        // earlier snapshot.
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
        // Same compact Moshi encoding as the font map; on failure an empty string is stored.
        val jsonString = try {
            val moshi = MoshiProvider.getMoshi()
            val type = Types.newParameterizedType(List::class.java, RemoteVoice::class.java)
            moshi.adapter<List<RemoteVoice>>(type).indent("").toJson(voices)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        // Logs the full voice list at debug level.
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
        // The detected language is normalized once and used both as the fallback source and in the
        // global-config copies.
        val derivedLang = LanguageCodes.normalizeLanguageTag(detectedSourceLanguage)
        // A blank book id has no per-book keys, so the global settings apply with the detected
        // source language.
        if (bookId.isBlank()) {
            val globalConfig = getGlobalTranslationConfig(context)
            return globalConfig.copy(sourceLanguage = derivedLang)
        }

        val preferences = context.readerPreference.data.first()
        // Per-book values are used only after the book's initialized flag was stored as true.
        val isInitialized = preferences[bookTranslationInitializedKey(bookId)] ?: false
        if (!isInitialized) {
            val globalConfig = getGlobalTranslationConfig(context)
            return globalConfig.copy(sourceLanguage = derivedLang)
        }
        // A stored source language wins; without one the detected language is used, which may be
        // null.
        val source = LanguageCodes.normalizeLanguageTag(preferences[bookTranslationSourceKey(bookId)])
            ?: derivedLang
        // Without a stored target the book defaults to English ("en"), not to the device language.
        val target = LanguageCodes.normalizeLanguageTag(preferences[bookTranslationTargetKey(bookId)])
            ?: Locale.ENGLISH.language
        // fromPersistedValue receives null when nothing is stored and picks the mode from that.
        val mode = TranslationDisplayMode.fromPersistedValue(preferences[bookTranslationDisplayModeKey(bookId)])
        // Per-book translation stays off unless the book stored it as on.
        val enabled = preferences[bookTranslationEnabledKey(bookId)] ?: false
        val pair = preferences[bookTranslationRememberedPairKey(bookId)]
        return TranslationConfig(
            sourceLanguage = source,
            targetLanguage = target,
            displayMode = mode,
            enabled = enabled,
            rememberedLanguagePair = pair
        )
    }

    /**
     * Volume key page turning setting flow.
     */
    fun getVolumeKeyPageTurnEnabledFlow(): Flow<Boolean> =
        BaseApp.getInstance().readerPreference.data.map { preferences ->
            preferences[volumeKeyPageTurnEnabled] ?: true
        }

    /**
     * Save global RAG open state.
     */
    suspend fun saveGlobalRagOpenState(isOpen: Boolean) {
        // Stores the global RAG switch; getGlobalRagOpenState reads it with a default of false.
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[globalRagOpenKey] = isOpen
        }
    }
    
    /**
     * Switch voice preference owner. Migrates preferences when switching owners.
     */
    internal suspend fun switchVoicePreferenceOwner(
        owner: VoicePreferenceOwner?,
        migrationTime: Long
    ) {
        // The whole switch runs under the mutex, so no voice-store update can run between copying
        // the old owner's data and publishing the new owner.
        mutex.withLock {
            val oldOwner = voicePreferenceOwnerFlow.value
            // A null owner only clears the in-memory owner; stored data for every owner is left as
            // it is.
            if (owner == null) {
                voicePreferenceOwnerFlow.value = null
                return@withLock
            }
            
            // The copy below runs only when the owner actually changes; with the same owner the
            // edit writes nothing.
            BaseApp.getInstance().readerPreference.edit { preferences ->
                if (oldOwner != owner) {
                    // With no previous owner, the guest owner's data is treated as the source to
                    // copy from.
                    val oldKey = getVoicePreferenceJsonKeyForOwner(oldOwner ?: VoicePreferenceOwner.Guest)
                    val oldVoiceJson = preferences[oldKey]
                    
                    val newKey = getVoicePreferenceJsonKeyForOwner(owner)
                    // Existing non-blank data of the new owner is never overwritten; only an empty
                    // slot receives the old owner's JSON, or "{}" when the old owner had none.
                    if (preferences[newKey].isNullOrBlank()) {
                        preferences[newKey] = oldVoiceJson ?: "{}"
                    }

                    // Migrate updatedAt timestamps
                    val oldUpdatedTimeKey = getVoicePreferenceUpdatedAtKeyForOwner(oldOwner ?: VoicePreferenceOwner.Guest)
                    val oldUpdatedTime = preferences[oldUpdatedTimeKey]
                    
                    // The old owner's update time is carried over when it is positive; otherwise
                    // the caller's migrationTime is used. Example: old time 0, migrationTime 500
                    // gives 500.
                    val migrateTime = if (oldUpdatedTime != null && oldUpdatedTime > 0L) {
                        oldUpdatedTime
                    } else {
                        migrationTime
                    }
                    
                    val newUpdatedAtKey = getVoicePreferenceUpdatedAtKeyForOwner(owner)
                    val newUpdatedAtValue = preferences[newUpdatedAtKey]
                    // The new owner's own positive update time is kept; only a missing or
                    // non-positive value is replaced.
                    if (newUpdatedAtValue == null || newUpdatedAtValue <= 0L) {
                        preferences[newUpdatedAtKey] = migrateTime
                    }
                }
            }
            // The owner is published after the edit completes, so Flows keyed on the owner see the
            // copied data when they recompute.
            voicePreferenceOwnerFlow.value = owner
        }
    }
    
    /**
     * Check whether a custom background color is set in any of the three preference keys.
     */
    suspend fun hasCustomBackgroundColor(): Boolean {
        // True if a colour is stored under any of the three keys, whether or not the matching
        // active flag is on.
        ensureAppearanceMigration()
        val preferences = BaseApp.getInstance().readerPreference.data.first()
        return preferences.contains(customBackgroundColorInLight) ||
                preferences.contains(customBackgroundColorInNight) ||
                preferences.contains(customBackgroundColor)
    }

    /**
     * Save global translation config.
     */
    suspend fun saveGlobalTranslationConfig(config: TranslationConfig, context: Context) {
        // Null source and remembered pair are written as empty strings; the global getter ignores
        // the stored source and treats an empty pair as absent.
        context.readerPreference.edit { preferences ->
            preferences[globalTranslationSourceLanguage] = config.sourceLanguage.orEmpty()
            preferences[globalTranslationTargetLanguage] = config.targetLanguage
            preferences[globalTranslationDisplayMode] = config.displayMode.persistedValue
            preferences[globalTranslationEnabled] = config.enabled
            preferences[globalTranslationPair] = config.rememberedLanguagePair.orEmpty()
        }
    }
    
    /**
     * Emotion enhancement enabled flow.
     */
    fun getEmotionEnhancementEnabled(): Flow<Boolean> =
        BaseApp.getInstance().readerPreference.data.map { preferences ->
            preferences[emotionEnhancementEnabled] ?: true
        }

    private var primaryThemeCache: ReaderTheme? = null
    private var secondaryThemeCache: ReaderTheme? = null
    private var cachedBooleanValue: Boolean? = null
    private val ownerStateFlow = MutableStateFlow<VoicePreferenceOwner?>(null)
    private val voicePreferenceMutex = Mutex()
    /**
     * Goes through the full state read, so base-colour reconciliation (and a possible re-render)
     * happens here as well.
     */
    suspend fun hasCustomBackgroundImage(): Boolean {
        return getCustomBackgroundImageState().hasHref
    }

    suspend fun getErrorBarCloseState(uriString: String): Boolean {
        // The key is errorBarClose.name with the URI appended, so each document keeps its own
        // close state. An unset key reads as false.
        return BaseApp.getInstance().readerPreference.data
            .first()[booleanPreferencesKey(errorBarClose.name + uriString)] ?: false
    }

    /**
     * Only a stored true counts; a missing key reads as false.
     */
    suspend fun hasReviewRatingPromptShown(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[reviewRatingPromptShown] == true
    }

    /**
     * Stores the mode's value field; getLastReadingMode turns it back with ReadingMode.fromValue.
     */
    suspend fun saveLastReadingMode(readingMode: ReadingMode) {
        val context = BaseApp.getInstance()
        context.readerPreference.edit { preferences ->
            preferences[lastReadingMode] = readingMode.value
        }
    }

    /**
     * Missing value or unparsable JSON gives an empty list; a parse error is printed and does not
     * throw.
     */
    suspend fun getErrorTypes(): List<ErrorItem> {
        val stringValue = BaseApp.getInstance().readerPreference.data.first()[readerErrorTypesKey] ?: return emptyList()

        return try {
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

    /**
     * Migration first; after that a missing flag means the custom colour for that mode is off.
     */
    suspend fun isCustomBackgroundColorActive(isNight: Boolean): Boolean {
        ensureAppearanceMigration()
        return BaseApp.getInstance().readerPreference.data.first()[isNight.selectBooleanKey()]
            ?: false
    }

    /**
     * Stores one listening-time record, replacing the previous one.
     */
    suspend fun saveListeningTime(startTime: Long, listeningTime: Long, type: String) {
        val context = BaseApp.getInstance()
        // A blank type is stored as "standard"; the debug log below prints the type as passed in.
        val typeToUse = type.ifBlank { "standard" }
        // Serialized with Moshi as a whole object; getListeningTime decodes the same class.
        val listeningData = ListeningTimePreference(startTime, listeningTime, typeToUse)

        // If serialization throws, an empty string is stored under listeningTime.
        val jsonString = try {
            MoshiProvider.getMoshi()
                .adapter<ListeningTimePreference>(ListeningTimePreference::class.java)
                .indent("").toJson(listeningData)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        context.readerPreference.edit { preferences ->
            preferences[com.solviria.app.reader.preference.listeningTime] = jsonString
        }

        ReaderLogger.debug(
            "RecentVoicesManager",
            "saveListeningTime: $startTime -> $listeningTime, type=$type"
        )
    }

    /**
     * Adds the voice as a recent voice of the current owner (deduplicated, sorted by time, capped
     * at 20); without an owner nothing is stored, but the log line is still written.
     */
    suspend fun addVoiceId(voiceName: String, addedAt: Long) {
        updateVoicePreferenceAccountForOwner { account ->
            addRecentVoice(voiceName, addedAt, account)
        }
        ReaderLogger.debug("RecentVoicesManager", "addVoiceId:$voiceName")
    }

    /**
     * Returns 0 when there is no owner, no account for the owner's key, or no time for the voice.
     */
    internal suspend fun getFavoriteVoiceAddedAt(voiceId: String): Long {
        val owner = getOwnerState() ?: return 0L
        return getVoicePreferenceStore().accounts[owner.key]
            ?.favoriteVoiceAddedAt
            ?.get(voiceId)
            ?: 0L
    }
    /**
     * Same stored name as entryGuideCompletedKey, so both refer to one flag.
     */
    internal val readerEntryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")



    /**
     * In-memory copy of the auto font-colour flag, filled by isFontColorAuto and saveFontColor.
     */
    private var cachedFontColorAuto: Boolean? = null

    /**
     * In-memory copy of the font colour, filled by getFontColor and saveFontColor.
     */
    private var cachedFontColor: Int? = null

    private var cachedDoubleSetting: Double? = null

    /**
     * Stores the lock-screen timeout in minutes; the getters read -1 when it was never saved.
     */
    suspend fun saveLockScreenTimeoutMinutes(minutes: Int) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[lockScreenTimeoutMinutes] = minutes
        }
    }

    /**
     * Recomputes the current owner's favourite ids on every owner or preference change; without an
     * owner it emits an empty list.
     */
    fun getFavoriteVoiceIdList(): Flow<List<String>> {
        val app = BaseApp.getInstance()
        return combine(voicePreferenceOwnerFlow, app.readerPreference.data) { owner, preferences ->
            favoriteVoiceIdList(owner, preferences)
        }
    }

    /**
     * Once cached, this value is returned without reading DataStore again; only saveFontColor
     * changes the cached value. Missing means auto (true).
     */
    suspend fun isFontColorAuto(): Boolean {
        cachedFontColorAuto?.let { return it }
        val value = BaseApp.getInstance().readerPreference.data.first()[fontColorAuto] ?: true
        cachedFontColorAuto = value
        return value
    }

    /**
     * Stores the native tap-to-turn-page switch; getNativeClickToPage reads it with a default of
     * true.
     */
    suspend fun saveNativeClickToPage(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[nativeClickToPage] = enabled
        }
    }

    /**
     * First-line indent is on unless saved as off.
     */
    suspend fun getFirstLineIndentEnabled(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[firstLineIndentEnabled] ?: true
    }

    /**
     * Before the cache is filled this reports auto (true), matching the suspend getter's default.
     */
    fun getCachedIsFontColorAuto(): Boolean {
        return if (cachedFontColorAuto != null) cachedFontColorAuto!! else true
    }

    /**
     * Stores the font file path the native engine uses; loadNativeStyleInto reads it back.
     */
    suspend fun saveNativeFont(fontPath: String) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[nativeTextFont] = fontPath
        }
    }

    /**
     * Cache first; when nothing is stored the default is defaultNightBackgroundColor, which is
     * Color.BLACK.
     */
    suspend fun getFontColor(): Int {
        cachedFontColor?.let { return it }
        val value = BaseApp.getInstance().readerPreference.data.first()[fontColor] ?: defaultNightBackgroundColor
        cachedFontColor = value
        return value
    }

    /**
     * The value is stored directly as the EPUB fontSize factor, converted to Double without
     * scaling.
     */
    suspend fun saveFontScale(px: Float) {
        updateLegacyReaderPreferences { withFontScale(px, it) }
    }

    /**
     * Synchronously get cached font color (Java-friendly, no suspend).
     * Returns default value if not yet initialized.
     */
    fun getCachedFontColor(): Int {
        return if (cachedFontColor != null) cachedFontColor!! else defaultNightBackgroundColor
    }

    /**
     * Only a stored true counts as completed.
     */
    internal suspend fun isReaderEntryGuideCompleted(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[readerEntryGuideCompletedKey] == true
    }

    /**
     * Missing value gives an empty list; a parse exception is logged and also gives an empty list.
     */
    suspend fun getFontConfigList(): List<FontConfigItem> {
        val configJson = BaseApp.getInstance().readerPreference.data.first()[fontConfigList]
            ?: return emptyList()
        return try {
            MoshiProvider.fromJson<List<FontConfigItem>>(configJson) ?: emptyList()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse font config list by MoshUtil", e)
            emptyList()
        }
    }

    /**
     * Any stored value counts as pending; its contents are not checked.
     */
    suspend fun isReviewRatingPromptPending(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[reviewRatingPromptPending] != null
    }

    /**
     * The int is wrapped as the navigator Color and stored as the EPUB text colour.
     */
    suspend fun saveColorSetting(extra: Int) {
        updateLegacyReaderPreferences { withColorSetting(extra, it) }
    }

    /**
     * Returns null when no map is stored, the language has no entry, or the map cannot be parsed.
     */
    suspend fun getFontPreference(language: String): String? {
        val preferenceJson = BaseApp.getInstance().readerPreference.data.first()[fontPreference]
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

    /**
     * Each call builds a new StateFlow shared in its own IO scope. It starts with an empty map,
     * and WhileSubscribed(5000) keeps the upstream running for five seconds after the last
     * collector leaves, so a quick re-subscribe does not restart it.
     */
    fun getFontPreferenceFlow(): StateFlow<Map<String, String>> {
        val data = BaseApp.getInstance().readerPreference.data
        return data
            .map { preferences ->
                preferences[fontPreference]?.let { MoshiProvider.fromJson<Map<String, String>>(it) } ?: emptyMap()
            }
            .stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.WhileSubscribed(5000L), emptyMap())
    }

    /**
     * Stores the native one-handed switch; loadNativeStyleInto copies it into the style config
     * only when a value is stored.
     */
    suspend fun saveNativeOneHandedMode(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit {
            it[nativeOneHandedMode] = enabled
        }
    }

    /**
     * Removes only the native background image key; the background image href key is left as it
     * is.
     */
    suspend fun clearBackgroundImage() {
        BaseApp.getInstance().readerPreference.edit {
            it.remove(getNativeBackgroundImage())
        }
    }

    /**
     * The global RAG switch is off until saved as on.
     */
    suspend fun getGlobalRagOpenState(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[globalRagOpenKey] ?: false
    }

    /**
     * Stores the session start and duration as a small JSON object, e.g. {"sessionStartTime":
     * 1000, "durationMs": 60000}.
     */
    suspend fun markReviewRatingPromptPending(sessionStartTime: Long, durationMs: Long) {
        val context = BaseApp.getInstance()
        val pendingSnapshot = mapOf(
            "sessionStartTime" to sessionStartTime,
            "durationMs" to durationMs,
        )
        context.readerPreference.edit { current ->
            current.applyReviewRatingPromptPending(pendingSnapshot)
        }
        ReaderLogger.debug(
            "RecentVoicesManager",
            "markReviewRatingPromptPending: $sessionStartTime -> $durationMs",
        )
    }

    /**
     * The animation is saved in two stores: the raw value in readerPreference and, through
     * withLayoutMode, the EPUB scroll flag (on only for value 3).
     */
    suspend fun saveNativePageAnim(pageAnim: Int) {
        BaseApp.getInstance().readerPreference.edit {
            it[nativePageAnim] = pageAnim
        }
        updateLegacyReaderPreferences { current ->
            current.withLayoutMode(pageAnim)
        }
    }

    /**
     * Removes the guest-migration draft, the pending auth action and the legacy voice and speed
     * keys in one edit under the mutex; removing a key that is absent changes nothing.
     */
    internal suspend fun clearGuestMigrationIfComplete() {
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

    /**
     * Builds the global translation config; the source language is always null here. The target is
     * the stored one or the device language, normalized, and English ("en") when normalization
     * gives null.
     */
    suspend fun getGlobalTranslationConfig(context: Context): TranslationConfig {
        val prefs = context.readerPreference.data.first()
        val targetLang = LanguageCodes.normalizeLanguageTag(
            prefs[globalTranslationTargetLanguage] ?: Locale.getDefault().language,
        ) ?: Locale.ENGLISH.language
        // Enabled and remembered pair fall back to TranslationConfig's own defaults when nothing
        // (or an empty pair) is stored.
        return TranslationConfig(
            sourceLanguage = null,
            targetLanguage = targetLang,
            displayMode =
                TranslationDisplayMode.fromPersistedValue(
                    prefs[globalTranslationDisplayMode],
                ),
        ).let { config ->
            config.copy(
                enabled = prefs[globalTranslationEnabled] ?: config.enabled,
                rememberedLanguagePair = prefs[globalTranslationPair]?.takeIf { it.isNotEmpty() }
                    ?: config.rememberedLanguagePair,
            )
        }
    }

    /**
     * Clears the pending marker and sets the shown flag in one edit.
     */
    suspend fun markReviewRatingPromptShown() {
        BaseApp.getInstance().readerPreference.edit { current ->
            current.applyReviewRatingPromptShown()
        }
        ReaderLogger.debug("RecentVoicesManager", "markReviewRatingPromptShown")
    }

    private val voicePreferenceOwner = MutableStateFlow<VoicePreferenceOwner?>(null)
    /**
     * Removes the stored listening-time record; getListeningTime then returns null.
     */
    suspend fun clearListeningTime() {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences.clearListeningTimeEdit()
        }
        ReaderLogger.debug("RecentVoicesManager", "clearListeningTime")
    }

    /**
     * Removes queued favourite operations for one voice and type from every owner batch the
     * current member has, then prunes accounts left empty. With no owner, or a non-member owner,
     * there are no batches, but the pruning still runs.
     */
    internal suspend fun removeMatchingPendingFavoriteOperations(
        voiceId: String,
        voiceType: VoicePreferenceType,
    ) {
        // Each batch is updated in its own locked edit, keyed by that batch's owner key.
        getPendingFavoriteVoiceBatches().forEach { batch ->
            val matching = batch.items.filter { operation ->
                operation.voiceId == voiceId && operation.voiceType == voiceType
            }
            replacePendingFavoriteOperations(batch.ownerKey, matching)
        }
        // Runs after all batches, so accounts emptied by the removals above are dropped from the
        // store.
        clearVoicePreferenceCachesIfEmpty()
    }

    /**
     * A positive dp is converted to an em factor; zero or negative sets fontSize to null, leaving
     * it unset in the EPUB preferences.
     */
    suspend fun setFontSizeDp(dp: Int) {
        updateLegacyReaderPreferences { preferences ->
            preferences.copy(fontSize = dp.takeIf { it > 0 }?.let { ReaderSettingsMapper.textSizeSpToEm(it) })
        }
    }

    /**
     * Removes the stored reading time; getReadingTime then returns null.
     */
    suspend fun clearReadingTime() {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences.clearReadingTimeEdit()
        }
        ReaderLogger.debug("RecentVoicesManager", "clearReadingTime")
    }

    /**
     * Reads importedFont, which is the same key as importedFontList that setImportedFontList
     * writes.
     */
    suspend fun getImportedFontList(): List<ReaderFont> {
        val fontListAsString = BaseApp.getInstance().readerPreference.data.first()[importedFont] ?: return emptyList()
        return try {
            MoshiProvider.fromJson<List<ReaderFont>>(fontListAsString) ?: emptyList()
        } catch (error: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse imported font list", error)
            emptyList()
        }
    }

    /** A recent voice the server accepted is no longer pending. */
    suspend fun markRecentVoiceReported(voiceId: String, voiceType: VoicePreferenceType) =
        removeMatchingPendingRecentVoices(voiceId, voiceType)

    /**
     * Same as the favourite variant, for queued recent voices: matching entries are removed per
     * owner batch and empty accounts are pruned afterwards.
     */
    internal suspend fun removeMatchingPendingRecentVoices(
        voiceId: String,
        voiceType: VoicePreferenceType,
    ) {
        getPendingRecentVoiceBatches().forEach { batch ->
            val matching = batch.items.filter { voice ->
                voice.voiceId == voiceId && voice.voiceType == voiceType
            }
            replacePendingRecentVoices(batch.ownerKey, matching)
        }
        clearVoicePreferenceCachesIfEmpty()
    }

    /**
     * Removes only the pending marker; the shown flag is not touched.
     */
    suspend fun clearReviewRatingPromptPending() {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences.clearReviewRatingPromptPendingEdit()
        }
        ReaderLogger.debug("RecentVoicesManager", "clearReviewRatingPromptPending")
    }

    /**
     * A new StateFlow per call, shared in a Default-dispatcher scope; parse failures are logged
     * and emitted as an empty list.
     */
    fun getImportedFontListFlow(): StateFlow<List<ReaderFont>> {
        return BaseApp.getInstance().readerPreference.data
            .map { preferences ->
                try {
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

    /**
     * Positive dp becomes an em page margin; zero or negative clears the margin to null.
     */
    suspend fun setMarginDp(dp: Int) {
        updateLegacyReaderPreferences { preferences ->
            preferences.copy(pageMargins = dp.takeIf { it > 0 }?.let { ReaderSettingsMapper.horizontalPaddingToEm(it) })
        }
    }

    /**
     * Sets the entry-guide flag that isReaderEntryGuideCompleted reads.
     */
    suspend fun completeReaderEntryGuide() {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences.completeReaderEntryGuideEdit()
        }
    }

    /**
     * ReadingMode.fromValue receives null when nothing was saved and picks the mode itself.
     */
    suspend fun getLastReadingMode(): ReadingMode {
        return ReadingMode.fromValue(BaseApp.getInstance().readerPreference.data.first()[lastReadingMode])
    }
    /**
     * Json instance used for the PDF theme values and TTS display settings; it skips unknown
     * fields.
     */
    private val jsonFile = Json { ignoreUnknownKeys = true }

    // Last text scale factor saved by setTextScale.
    private var cachedTextScale: Double? = null

    /**
     * Removes exactly equal queued operations from one owner's account; an empty list returns
     * before any locked edit.
     */
    suspend fun clearPendingFavoriteVoiceOperations(
        ownerKey: String,
        operations: List<PendingFavoriteVoiceOperation>,
    ) {
        if (operations.isEmpty()) {
            return
        }
        val set = operations.toSet()
        updateVoicePreferenceAccount(ownerKey) { state -> removePendingFavoriteOperations(set, state) }
    }

    /**
     * Same value as currentOwner().
     */
    fun getOwnerState(): VoicePreferenceOwner? {
        return voicePreferenceOwnerFlow.value
    }

    /**
     * Returns null when nothing is stored, parsing fails, or either time is zero or negative; a
     * blank type is read as "standard".
     */
    suspend fun getListeningTime(): ListeningTimePreference? {
        val json = BaseApp.getInstance().readerPreference.data.first()[listeningTime] ?: return null
        return try {
            MoshiProvider.fromJson<ListeningTimePreference>(json)
                ?.let { it.copy(type = if (it.type.isBlank()) "standard" else it.type) }
                ?.takeIf { it.startTime > 0L && it.listeningTime > 0L }
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse listeningTime preference", e)
            null
        }
    }

    /**
     * true gives JUSTIFY, false gives START alignment in the EPUB preferences.
     */
    suspend fun setTextJustify(justify: Boolean) {
        updateLegacyReaderPreferences { current -> withTextAlign(justify, current) }
    }

    /**
     * -1 is returned when no timeout was saved.
     */
    suspend fun getLockScreenTimeoutMinutes(): Int {
        return BaseApp.getInstance().readerPreference.data.first()[lockScreenTimeoutMinutes] ?: -1
    }

    /**
     * Exactly equal entries are removed from one owner's pending recent voices; an empty list
     * writes nothing.
     */
    suspend fun clearPendingRecentVoices(ownerKey: String, voices: List<PendingRecentVoice>) {
        if (voices.isEmpty()) {
            return
        }
        val set = voices.toSet()
        updateVoicePreferenceAccount(ownerKey) { state -> removePendingRecentVoices(set, state) }
    }

    /**
     * Emits -1 while no timeout is stored.
     */
    fun getLockScreenTimeoutMinutesFlow(): Flow<Int> {
        return BaseApp.getInstance().readerPreference.data.map { it[lockScreenTimeoutMinutes] ?: -1 }
    }

    /**
     * Removes the voice from the current owner's recent list and time map; without an owner
     * nothing changes, though the log line is written.
     */
    suspend fun removeVoiceId(voiceName: String) {
        updateVoicePreferenceAccountForOwner { state -> removeRecentVoiceId(voiceName, state) }
        ReaderLogger.info("RecentVoicesManager", "removeVoiceId:$voiceName")
    }

    /** Font size from the native settings panel: [fontSize] in sp, [scale] the exact factor when known. */
    suspend fun saveFontSize(fontSize: Int, scale: Double?) = setTextScale(fontSize, scale)

    /**
     * The native engine's style, read back from the saved settings when a book opens: what the
     * native settings panel saved (font size, spacing, margins, justify, one-handed mode, font,
     * page animation) goes into [config] before pages are laid out.
     */
    suspend fun loadNativeStyleInto(
        config: ReaderStyleConfig,
        nativeFontPath: String? = null,
    ) {
        // Reads the EPUB manager's current preferences value rather than a fresh DataStore
        // snapshot.
        val preferences = loadLegacyPreferencesManager().preferences.value
        val fontSize = preferences.fontSize
        // A missing font size is treated as factor 1.0 and kept in cachedDouble.
        val normalizedFontSize = fontSize ?: 1.0
        cachedDouble = normalizedFontSize
        // Missing EPUB values take fixed defaults before mapping: font and letter spacing 1.0,
        // line height 1.5, paragraph spacing 1.0, margins 0.0; justify only for JUSTIFY and scroll
        // only for true.
        val nativeStyle = ReaderSettingsMapper.toNativeStyle(
            settings = LegacyReaderSettings(
                fontName = preferences.fontFamily?.name,
                fontSizeFactor = fontSize ?: 1.0,
                letterSpacing = preferences.letterSpacing ?: 1.0,
                lineHeightFactor = preferences.lineHeight ?: 1.5,
                paragraphSpacingFactor = preferences.paragraphSpacing ?: 1.0,
                pageMarginFactor = preferences.pageMargins ?: 0.0,
                textJustified = preferences.textAlign == TextAlign.JUSTIFY,
                scroll = preferences.scroll == true,
            ),
        )
        // The mapped style is copied into the config field by field; the later overrides below may
        // replace some of these.
        config.textSize = nativeStyle.textSizeSp
        config.lineSpacingExtra = nativeStyle.lineSpacingExtra
        config.paragraphSpacing = nativeStyle.paragraphSpacingDp
        config.letterSpacing = nativeStyle.letterSpacingPx
        config.paddingRight = nativeStyle.horizontalPaddingDp
        // One horizontal padding value is used for both sides, so left and right are always equal
        // here.
        config.paddingLeft = nativeStyle.horizontalPaddingDp
        config.textJustify = nativeStyle.textFullJustify
        config.pageAnim = nativeStyle.pageAnimation
        // Native-only switches live in readerPreference, so a separate snapshot is read for them.
        val snapshot = BaseApp.getInstance().readerPreference.data.first()
        val oneHandedMode = snapshot[nativeOneHandedMode]
        // The one-handed setting is only applied when it was saved; otherwise the config keeps its
        // own value.
        if (oneHandedMode != null) {
            config.oneHandedTurn = oneHandedMode
        }
        // An explicitly passed font path takes precedence over the stored one.
        val storedNativeFontPath = nativeFontPath ?: snapshot[nativeTextFont]
        // Without a passed or stored path, the config's font path is left as it was.
        if (storedNativeFontPath != null) {
            config.fontPath = storedNativeFontPath
        }
        // A stored page animation overrides the mapper's pageAnimation set above, because the
        // later assignment wins.
        val nativeAnimationMode = snapshot[nativePageAnim]
        if (nativeAnimationMode != null) {
            config.pageAnim = nativeAnimationMode.toInt()
        }
    }

    /** Line spacing from the native settings panel (extra spacing, stored as a line-height factor). */
    suspend fun saveLineSpacing(lineSpacing: Number) {
        // Number is truncated by toInt before mapping, e.g. 1.7 becomes 1.
        updateLegacyReaderPreferences { current ->
            current.copy(lineHeight = ReaderSettingsMapper.lineSpacingExtraToMultiplier(lineSpacing.toInt()))
        }
    }

    /** Paragraph spacing from the native settings panel (dp, stored as a factor). */
    suspend fun saveParagraphSpacing(paragraphSpacing: Number) {
        // Same truncation to Int before the dp value is converted into a factor.
        updateLegacyReaderPreferences { current ->
            current.copy(paragraphSpacing = ReaderSettingsMapper.paragraphSpacingToFactor(paragraphSpacing.toInt()))
        }
    }

    /** Letter spacing from the native settings panel (stored as is, like the mapper reads it). */
    suspend fun saveLetterSpacing(letterSpacing: Number) {
        // Stored directly as a Double with no conversion.
        updateLegacyReaderPreferences { current -> current.copy(letterSpacing = letterSpacing.toDouble()) }
    }

    /**
     * One extra buffer slot lets emit return without waiting for a slow collector; there is no
     * replay, so a collector that starts later misses earlier changes.
     */
    private val pageAnimationChanges = kotlinx.coroutines.flow.MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits each time the native page animation was changed in the settings panel. */
    val pageAnimationChangedFlow: kotlinx.coroutines.flow.SharedFlow<Unit> = pageAnimationChanges

    /**
     * Suspends only when the buffer is full and a collector has not taken the previous signal.
     */
    suspend fun notifyPageAnimationChanged() {
        pageAnimationChanges.emit(Unit)
    }

    /**
     * An exact factor wins; otherwise the sp value is converted to an em factor. The in-memory
     * scale is set before the EPUB write, so getTextScale sees it at once.
     */
    suspend fun setTextScale(sp: Int, exactFactor: Double?) {
        val targetEm = exactFactor ?: ReaderSettingsMapper.textSizeSpToEm(sp)
        cachedTextScale = targetEm
        updateLegacyReaderPreferences { current -> withFontScale(targetEm, current) }
    }

    /**
     * Tap-to-turn-page is on unless saved as off.
     */
    suspend fun getNativeClickToPage(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[nativeClickToPage] ?: true
    }

    /**
     * Null until setTextScale has run in this process.
     */
    fun getTextScale(): Double? = cachedTextScale

    /**
     * Applies a PDF-chosen theme to other readers, reduced to its base theme. With a custom image,
     * the image is re-coloured for the theme and saved. With no background image, the themes and
     * PDF keys are set directly and both night-mode flags are turned off. Otherwise the built-in
     * image path is switched to the theme's variant and saved.
     */
    suspend fun savePdfColorModeForNonPdf(colorMode: ReaderTheme) {
        val base = colorMode.toBaseTheme()
        val customState = getCustomBackgroundImageState()
        if (customState.hasHref) {
            // The colour source comes from resolveBaseColorSource, so every theme other than Dark
            // is treated as LIGHT here.
            val nextState = customState.copy(
                renderedHref = "",
                baseColor = resolveColorModeBackground(base),
                baseColorSource = base.resolveBaseColorSource(),
            )
            // Saving re-normalizes the state, which can render the image again for the new base
            // colour on older Android.
            saveCustomBackgroundImageState(nextState)
            savePdfColorMode(base)
            return
        }
        val currentHref = getBackgroundImageHref()
        // No stored image href: the theme is written for day and night and night mode is switched
        // off in the same edit.
        if (currentHref == null) {
            val context = BaseApp.getInstance()
            this.colorMode = base
            this.nightColorMode = base
            context.readerPreference.edit { pref ->
                pref[pdfColorModeKey] = jsonFile.encodeToString(base)
                pref[pdfNightColorModeKey] = jsonFile.encodeToString(base)
                pref[pdfUseNightModeKey] = false
                pref[useNightModeKey] = false
            }
            return
        }
        // Keeps the "one" or "two" variant of the current image and only swaps its folder for the
        // theme.
        val newHref = buildBackgroundImagePath(currentHref, base)
        saveBackgroundImage(base, newHref)
        savePdfColorMode(base)
    }

    /**
     * Null input or any decoding failure (Throwable is caught) gives the default display settings.
     */
    fun decodeTtsDisplaySettings(json: String?): TtsDisplaySettingsUiState {
        if (json == null) {
            return TtsDisplaySettingsUiState()
        }
        return try {
            jsonFile.decodeFromString(TtsDisplaySettingsUiState.serializer(), json)
        } catch (e: Throwable) {
            ReaderLogger.error("RecentVoicesManager", "decodeTtsDisplaySettings error: ${e.message}")
            TtsDisplaySettingsUiState()
        }
    }

    /**
     * One-handed mode is off until saved as on.
     */
    suspend fun getNativeOneHandedMode(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[nativeOneHandedMode] ?: false
    }
    private val voicePreferenceLock = Mutex()

    /** 获取 PdfConvert Balloon Shown */
    suspend fun getPdfConvertBalloonShown(): Boolean =
        BaseApp.getInstance().readerPreference.data.first()[pdfConvertBalloonShown] ?: false

    /** 保存 PdfConvert Balloon Shown */
    suspend fun savePdfConvertBalloonShown(shown: Boolean) {
        // Stores the PDF convert balloon flag; getPdfConvertBalloonShown reads it with a default
        // of false.
        BaseApp.getInstance().readerPreference.edit { it[pdfConvertBalloonShown] = shown }
    }

    /** 获取 PdfConvert Finish Tip Shown */
    suspend fun getPdfConvertFinishTipShown(uriString: String): Boolean {
        // Per-document flag: the key is the stored name plus the URI string.
        val app = BaseApp.getInstance()
        val key = booleanPreferencesKey(pdfConvertFinishTipShown.name + uriString)
        return app.readerPreference.data.first()[key] ?: false
    }

    /** 保存 PdfConvert Finish Tip Shown */
    suspend fun savePdfConvertFinishTipShown(uriString: String, shown: Boolean) {
        val app = BaseApp.getInstance()
        val key = booleanPreferencesKey(pdfConvertFinishTipShown.name + uriString)
        // Same key construction as the getter, so both must receive the same URI string.
        app.readerPreference.edit { it[key] = shown }
    }

    /**
     * 获取待同步的收藏音色操作批次；仅会员身份有待同步数据。
     */
    internal suspend fun getPendingFavoriteVoiceBatches(): List<PendingVoicePreferenceBatch<PendingFavoriteVoiceOperation>> {
        // Only a MEMBER owner has pending batches; no owner or any other owner type gives an empty
        // list.
        val owner = voicePreferenceOwnerFlow.value ?: return emptyList()
        if (owner.type != VoicePreferenceOwnerType.MEMBER) return emptyList()
        val state = getVoicePreferenceStore()
        // pendingOwnerKeys decides which accounts count for this owner; accounts that are missing
        // or have no pending operations produce no batch.
        return state.pendingOwnerKeys(owner).mapNotNull { ownerKey ->
            state.accounts[ownerKey]?.pendingFavoriteOperations
                ?.takeIf { it.isNotEmpty() }
                ?.let { PendingVoicePreferenceBatch(ownerKey, it) }
        }
    }

    /**
     * 保存进度条显示区间。
     */
    suspend fun saveProgressDisplayRange(range: Int) {
        // Stores the progress display range; its getters read 1 when it was never saved.
        BaseApp.getInstance().readerPreference.edit { it[progressDisplayRange] = range }
    }

    /** 将最近使用的音色加入待同步队列 */
    suspend fun addPendingRecentVoice(voice: PendingRecentVoice) {
        // Prepends the voice and keeps the first entry per (type, id) pair, so the new voice
        // replaces an older entry for the same voice; this path applies no count cap, and without
        // an owner nothing is stored.
        updateCurrentVoicePreferenceAccount { account -> appendPendingRecentVoice(voice, account) }
    }

    /**
     * 获取待同步的最近音色批次；仅会员身份有待同步数据。
     */
    internal suspend fun getPendingRecentVoiceBatches(): List<PendingVoicePreferenceBatch<PendingRecentVoice>> {
        // Same owner rules as the favourite batches: members only, empty accounts skipped.
        val owner = voicePreferenceOwnerFlow.value ?: return emptyList()
        if (owner.type != VoicePreferenceOwnerType.MEMBER) return emptyList()
        val state = getVoicePreferenceStore()
        return state.pendingOwnerKeys(owner).mapNotNull { ownerKey ->
            state.accounts[ownerKey]?.pendingRecentVoices
                ?.takeIf { it.isNotEmpty() }
                ?.let { PendingVoicePreferenceBatch(ownerKey, it) }
        }
    }

    /** The convert balloon's shown flags: TXT books (AI layout) and the other convertible books. */
    suspend fun isTxtBalloonShown(): Boolean =
        BaseApp.getInstance().readerPreference.data.first()[aiLayoutBalloonShown] ?: false
    /**
     * Same flag as saveAiLayoutBalloonShown, read back by isTxtBalloonShown.
     */
    suspend fun setTxtBalloonShown(shown: Boolean) = saveAiLayoutBalloonShown(shown)
    /**
     * The generic convert balloon shares the PDF convert balloon flag.
     */
    suspend fun isConvertBalloonShown(): Boolean = getPdfConvertBalloonShown()
    /**
     * Writes the same flag that isConvertBalloonShown reads.
     */
    suspend fun setConvertBalloonShown(shown: Boolean) = savePdfConvertBalloonShown(shown)

    /** 保存 Ai Layout Balloon Shown */
    suspend fun saveAiLayoutBalloonShown(shown: Boolean) {
        // Stores the AI layout balloon flag read by both isTxtBalloonShown and
        // getAiLayoutBalloonShown.
        BaseApp.getInstance().readerPreference.edit { it[aiLayoutBalloonShown] = shown }
    }

    /**
     * 保存进度条展示格式。
     */
    suspend fun saveProgressInfoFormat(format: Int) {
        // Stores the progress format; its getters read 1 when it was never saved.
        BaseApp.getInstance().readerPreference.edit { it[progressInfoFormat] = format }
    }

    /** 获取 Progress Display Range */
    suspend fun getProgressDisplayRange(): Int =
        BaseApp.getInstance().readerPreference.data.first()[progressDisplayRange] ?: 1

    /** 保存 Ai Layout Finish Tip Shown */
    suspend fun saveAiLayoutFinishTipShown(uriString: String, shown: Boolean) {
        // Per-document flag, built the same way as in getAiLayoutFinishTipShown.
        val app = BaseApp.getInstance()
        val key = booleanPreferencesKey(aiLayoutFinishTipShown.name + uriString)
        app.readerPreference.edit { it[key] = shown }
    }

    /** 保存 Rag Open Success Balloon Shown */
    suspend fun saveRagOpenSuccessBalloonShown(shown: Boolean) {
        // Stores the RAG success balloon flag read by getRagOpenSuccessBalloonShown.
        BaseApp.getInstance().readerPreference.edit { it[ragOpenSuccessBalloonShown] = shown }
    }
    /**
     * 保存 AI 排版提醒状态
     * @param dontRemind 是否不再提醒
     */
    suspend fun saveAiLayoutRemind(dontRemind: Boolean) {
        // true means the user asked not to be reminded again.
        val context = BaseApp.getInstance()
        context.readerPreference.edit {
            it[aiLayoutRemind] = dontRemind
        }
    }

    /**
     * Reminders stay on (false) until the user opts out.
     */
    suspend fun getAiLayoutRemind(): Boolean {
        val context = BaseApp.getInstance()
        return context.readerPreference.data.first()[aiLayoutRemind] ?: false
    }

    /**
     * The key is written with its full package name because the parameter readingTime hides the
     * key of the same name.
     */
    suspend fun saveReadingTime(readingTime: Long) {
        val context = BaseApp.getInstance()
        context.readerPreference.edit {
            it[com.solviria.app.reader.preference.readingTime] = readingTime
        }
        ReaderLogger.debug("RecentVoicesManager", "saveReadingTime: $readingTime")
    }

    /**
     * 获取 RAG 开启成功气泡是否已显示
     */
    suspend fun getRagOpenSuccessBalloonShown(): Boolean {
        // The balloon counts as not shown until saved.
        val context = BaseApp.getInstance()
        return context.readerPreference.data.first()[ragOpenSuccessBalloonShown] ?: false
    }

    /**
     * Same key as isTxtBalloonShown, with the same default.
     */
    suspend fun getAiLayoutBalloonShown(): Boolean {
        val context = BaseApp.getInstance()
        return context.readerPreference.data.first()[aiLayoutBalloonShown] ?: false
    }

    // 完成提示的状态按 uri 分别保存
    suspend fun getAiLayoutFinishTipShown(uriString: String): Boolean {
        val context = BaseApp.getInstance()
        // The URI string is appended directly to the key name, with no separator.
        val key = aiLayoutFinishTipShown.name + uriString
        val kotlinKey = booleanPreferencesKey(key)
        return context.readerPreference.data.first()[kotlinKey] ?: false
    }

    /**
     * Writes the whole background-music setting in one edit.
     */
    suspend fun saveBackgroundMusicSettings(
        context: Context,
        settings: BackgroundMusicSettings
    ) {
        context.readerPreference.edit {
            // Enabled is derived from the selection, so it is false exactly when the selection is
            // Off.
            it[backgroundMusicEnabledKey] = settings.selection != BackgroundMusicSelection.Off
            // For Off and External only the source is written; sound fields from an earlier
            // built-in choice stay stored.
            it.putBackgroundMusicSelection(settings.selection)
            it[backgroundMusicVolume] = settings.volume
            // Built-in sounds are played in a loop.
            it[backgroundMusicOpenLoopKey] = settings.selection is BackgroundMusicSelection.BuiltIn
        }
    }

    /**
     * A null href removes the stored background image path; otherwise it replaces it.
     */
    suspend fun saveBackgroundImage(
        colorMode: ReaderTheme,
        backgroundImageHref: String?
    ) {
        val context = BaseApp.getInstance()
        context.readerPreference.edit {
            if (backgroundImageHref == null) {
                it.remove(backgroundImagePathKey)
                return@edit
            }
            it[backgroundImagePathKey] = backgroundImageHref
        }
    }

    /**
     * Adds a highlight colour to the recent list inside one edit and returns the list that was
     * stored. The colour goes first and entries with the same hue and tone are dropped; the stored
     * list can hold seven entries, since reading it back through decodeTtsHighlightColors trims it
     * to six. Example: [A, B] adding B gives [B, A].
     */
    suspend fun saveRecentTtsHighlightColor(color: TtsCustomHighlightColor): List<TtsCustomHighlightColor> {
        var result = emptyList<TtsCustomHighlightColor>()

        val context = BaseApp.getInstance()
        context.readerPreference.edit {
            val key = recentTtsHighlightColors
            // Decoding the current value inside the edit means two concurrent calls each build on
            // the other's result.
            val current: List<TtsCustomHighlightColor> = decodeTtsHighlightColors(it[key])
            val updated = listOf(color) + current
                .filterNot { item ->
                    item.hue == color.hue &&
                        item.tone == color.tone
                }
            it[key] = json.encodeToString(updated)
            // The value assigned inside the edit block is what the caller receives after the edit
            // finishes.
            result = updated
        }
        return result
    }

    /**
     * true means the share disclaimer should not be shown again.
     */
    suspend fun saveShareDisclaimerRemind(dontRemind: Boolean) {
        val context = BaseApp.getInstance()
        context.readerPreference.edit {
            it[shareDisclaimerRemind] = dontRemind
        }
    }

    /**
     * 获取外观设置：颜色模式，以及启用时的自定义背景色
     */
    suspend fun getAppearance(isNight: Boolean): ReaderAppearance {
        // Migration first so the colour and active-flag keys exist in their current form.
        ensureAppearanceMigration()
        // Uses the cached-or-stored theme for the requested half of the day.
        val colorMode = if (isNight) getColorModeInNight() else getColorMode()
        val customBackgroundColor = getCustomBackgroundColor(isNight)
        val isActive = isCustomBackgroundColorActive(isNight)
        // The custom colour is only passed on when its active flag is on; otherwise the appearance
        // has no custom colour.
        return ReaderAppearance(colorMode, if (isActive) customBackgroundColor else null)
    }

    /**
     * 获取已保存的进度显示格式
     */
    suspend fun getProgressInfoFormat(): Int {
        // Format 1 is used when nothing is stored.
        return BaseApp.getInstance().readerPreference.data.first()[progressInfoFormat] ?: 1
    }

    /**
     * 获取进度显示格式
     * @return 进度显示格式Flow数据流
     */
    fun getProgressInfoFormatFlow(): Flow<Int> {
        // Emits the stored format on every preference change, 1 when absent.
        val context = BaseApp.getInstance()
        return context.readerPreference.data.map {
            it[progressInfoFormat] ?: 1
        }
    }

    /**
     * 获取进度展示范围
     * @return 进度展示范围Flow数据流
     */
    fun getProgressDisplayRangeFlow(): Flow<Int> {
        // Emits the stored range on every preference change, 1 when absent.
        val context = BaseApp.getInstance()
        return context.readerPreference.data.map {
            it[progressDisplayRange] ?: 1
        }
    }
    private var cachedDayTheme: ReaderTheme? = null
    private var cachedNightTheme: ReaderTheme? = null
    private var cachedEnabled: Boolean? = null
    private val voicePreferenceOwnerState = MutableStateFlow<VoicePreferenceOwner?>(null)
    /**
     * One timestamp per document, keyed by the stored name plus the URI string.
     */
    suspend fun saveBookConvertBeginTime(uriString: String, time: Long) {
        val context = BaseApp.getInstance()
        val key = longPreferencesKey(convertBeginTime.name + uriString)
        context.readerPreference.edit { it[key] = time }
    }

    /**
     * Stores the chapter-title switch; its getters read true when it was never saved.
     */
    suspend fun saveShowChapterTitleEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit { it[showChapterTitleEnabled] = enabled }
    }

    /**
     * Null when no background image path is stored; backgroundImagePathKey is the same key.
     */
    suspend fun getBackgroundImageHref(): String? =
        BaseApp.getInstance().readerPreference.data.first()[backgroundImageHref]

    /**
     * Null when no reading time is stored or after clearReadingTime.
     */
    suspend fun getReadingTime(): Long? =
        BaseApp.getInstance().readerPreference.data.first()[readingTime]

    /**
     * Stores the mode's enum name per book; getBookLoopPlaybackMode turns it back with fromName.
     */
    suspend fun saveBookLoopPlaybackMode(bookKey: String, mode: TtsLoopPlaybackMode) {
        BaseApp.getInstance().readerPreference.edit {
            it[stringPreferencesKey("book_tts_loop_playback_mode_$bookKey")] = mode.name
        }
    }

    /**
     * true means no reminder before switching to the AI layout.
     */
    suspend fun saveSwitchAiLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerPreference.edit { it[switchAiLayoutRemind] = dontRemind }
    }

    /**
     * Picks the built-in background image that fits the current appearance. A custom image, or an
     * href not naming variant "one" or "two", is returned unchanged. Otherwise the variant is kept
     * and the colour folder follows the appearance. Example: "…_white_one.webp" with the Dark
     * theme gives "background/ic_reader_bg_image_black_one.webp".
     */
    suspend fun getBackgroundImageHrefForAppearance(isNight: Boolean): String? {
        val href = getBackgroundImageHref() ?: return null
        val imageState = getCustomBackgroundImageState()

        // With a custom image set, the stored href is used as it is.
        if (imageState.hasHref) return href

        val backgroundChoice = getAppearance(isNight)
        // "_one." is checked first, so an href containing both markers is treated as variant one.
        val suffix = if (href.contains("_one.")) {
            "one"
        } else if (href.contains("_two.")) {
            "two"
        } else {
            return href
        }

        val tone = when {
            // With a custom colour, only its darkness decides between the black and white images.
            backgroundChoice.hasCustomBackgroundColor -> {
                // hasCustomBackgroundColor is true only when the colour is not null, so the !!
                // holds here.
                if (CustomBackgroundImageProcessor.isDarkColor(backgroundChoice.customBackgroundColor!!)) "black" else "white"
            }
            backgroundChoice.colorMode == ReaderTheme.Dark -> "black"
            backgroundChoice.colorMode == ReaderTheme.Yellow -> "yellow"
            backgroundChoice.colorMode == ReaderTheme.Green -> "green"
            backgroundChoice.colorMode == ReaderTheme.Blue -> "blue"
            else -> "white"
        }

        return "background/ic_reader_bg_image_${tone}_${suffix}.webp"
    }

    /**
     * Missing value or any decoding error gives an empty list.
     */
    suspend fun getRecentCustomBackgroundColors(): List<Int> {
        val json = BaseApp.getInstance().readerPreference.data.first()[recentCustomBackgroundColors]
            ?: return emptyList()
        return try {
            Json.decodeFromString<List<Int>>(json)
        } catch (e: Throwable) {
            ReaderLogger.error("RecentVoicesManager", "getRecentCustomBackgroundColors error: ${e.message}")
            emptyList()
        }
    }

    /**
     * One flag per document; true means the document opens as EPUB.
     */
    suspend fun saveBookOpenMode(uriString: String, useEpub: Boolean) {
        val context = BaseApp.getInstance()
        val key = booleanPreferencesKey(pdfOpenMode.name + uriString)
        context.readerPreference.edit { it[key] = useEpub }
        // The log records a hex hash of the URI string rather than the URI itself.
        ReaderLogger.info("RecentVoicesManager", "saveBookOpenMode: uriHash=${uriString.hashCode().toUInt().toString(16)}, useEpub=$useEpub")
    }

    /**
     * true means no reminder before switching back to the original layout.
     */
    suspend fun saveSwitchOriginLayoutRemind(dontRemind: Boolean) {
        BaseApp.getInstance().readerPreference.edit { it[switchOriginLayoutRemind] = dontRemind }
    }

    /**
     * Maps every preference emission to background-music settings, including emissions caused by
     * unrelated keys.
     */
    fun getBackgroundMusicSettingsFlow(
        context: Context
    ): Flow<BackgroundMusicSettings> = context.readerPreference.data.map { preferences ->
        preferences.toBackgroundMusicSettings()
    }

    /**
     * Decodes the recent custom backgrounds, clamps each and reconciles its base colour (which can
     * re-render on older Android), and keeps only entries with an href. An error in any entry or
     * in the decoding gives an empty list.
     */
    suspend fun getRecentCustomBackgroundImages(): List<BackgroundImageState> {
        val context = BaseApp.getInstance()
        val json = context.readerPreference.data.first()[recentCustomBackgroundImages]
            ?: return emptyList()
        return try {
            val states = Json.decodeFromString<List<BackgroundImageState>>(json)
            states.map { state ->
                state.clamped().withResolvedBaseColorForSource(context)
            }.filter { it.hasHref }
        } catch (e: Throwable) {
            ReaderLogger.error("RecentVoicesManager", "getRecentCustomBackgroundImages error: ${e.message}")
            emptyList()
        }
    }
    /**
     * Writes the per-book mode and then the last-used mode in two separate edits.
     */
    suspend fun saveBookReadingMode(bookKey: String, readingMode: ReadingMode) {
        val context = BaseApp.getInstance()
        val key = bookReadingModeKey(bookKey)

        context.readerPreference.edit { preferences ->
            preferences[key] = readingMode.ordinal
        }
        saveLastReadingMode(readingMode)
    }

    /**
     * Stores the time-and-battery switch; its getters read true when it was never saved.
     */
    suspend fun saveTimeBatteryEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[timeBatteryEnabled] = enabled
        }
    }

    /**
     * Returns 0 when no convert start time is stored for the URI.
     */
    suspend fun getBookConvertBeginTime(uriString: String): Long {
        val key = longPreferencesKey(convertBeginTime.name + uriString)
        val prefs = BaseApp.getInstance().readerPreference.data.first()
        return prefs[key] ?: 0L
    }

    /**
     * Missing value or unparsable JSON gives an empty list; the error is logged.
     */
    suspend fun getRecentFontColors(): List<Int> {
        val jsonStr = BaseApp.getInstance().readerPreference
            .data
            .first()[recentFontColors] ?: return emptyList()
        return runCatching {
            Json.decodeFromString<List<Int>>(jsonStr)
        }.getOrElse { e ->
            ReaderLogger.error("RecentVoicesManager", "getRecentFontColors error: ${e.message}")
            emptyList()
        }
    }

    suspend fun saveBookTranslationConfig(bookId: String, config: TranslationConfig, context: Context = BaseApp.getInstance()) {
        // A blank book id writes nothing.
        if (bookId.isBlank()) return
        // The per-book fields are written in one edit (see MutablePreferences.saveBookTranslationConfig).
        context.readerPreference.edit { preferences -> preferences.saveBookTranslationConfig(bookId, config) }
    }

    /**
     * Encoded with the json instance; decodeTtsDisplaySettings reads it back with jsonFile.
     */
    suspend fun saveTtsDisplaySettings(state: TtsDisplaySettingsUiState) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[ttsDisplaySettings] = json.encodeToString(state)
        }
    }

    /**
     * fromName receives null when the book has no stored mode and picks the mode itself.
     */
    suspend fun getBookLoopPlaybackMode(bookKey: String): TtsLoopPlaybackMode {
        val prefs = BaseApp.getInstance().readerPreference.data.first()
        val modeValue = prefs[stringPreferencesKey("book_tts_loop_playback_mode_$bookKey")]
        return TtsLoopPlaybackMode.fromName(modeValue)
    }

    /**
     * Goes through decodeTtsHighlightColors, so at most six valid, distinct colours come back.
     */
    suspend fun getRecentTtsHighlightColors(): List<TtsCustomHighlightColor> {
        val prefs = BaseApp.getInstance().readerPreference.data.first()
        return decodeTtsHighlightColors(prefs[recentTtsHighlightColors])
    }

    /**
     * Stores the high audio quality choice; its getter reads false when it was never saved.
     */
    suspend fun saveTtsHighAudioQualitySelected(selected: Boolean) {
        BaseApp.getInstance().readerPreference.edit { preferences ->
            preferences[ttsHighAudioQualitySelected] = selected
        }
    }

    /**
     * The key scheme matches saveBookOpenMode, so callers must pass the same string used there
     * (named uriString there); absent means not EPUB.
     */
    suspend fun getBookOpenMode(bookId: String): Boolean {
        val context = BaseApp.getInstance()
        val key = booleanPreferencesKey(pdfOpenMode.name + bookId)
        val savedMode = context.readerPreference.data.first()[key]
        val useEpub = savedMode ?: false
        ReaderLogger.info(
            "RecentVoicesManager",
            "getBookOpenMode: uriHash=${bookId.hashCode().toUInt().toString(16)}, savedMode=$savedMode, useEpub=$useEpub"
        )
        return useEpub
    }

    /**
     * Decodes the saved remote voice list, then drops some voices depending on the configured base
     * URL.
     */
    suspend fun getRemoteVoiceList(): List<RemoteVoice> {
        val jsonStr = BaseApp.getInstance().readerPreference
            .data
            .first()[remoteVoiceList] ?: return emptyList()
        // A parse failure is logged and treated as an empty list.
        var voices: List<RemoteVoice> = try {
            MoshiProvider.fromJson<List<RemoteVoice>>(jsonStr) ?: emptyList()
        } catch (e: Exception) {
            ReaderLogger.error("RecentVoicesManager", "Failed to parse remote voice list by MoshUtil", e)
            emptyList()
        }
        val baseUrl = Reader.baseUrlProvider()
        ReaderLogger.debug("RecentVoicesManager", "getRemoteVoiceList: baseUrl=$baseUrl")
        // Voices of the yunjiaxin engine are hidden when this host is in use
        if (baseUrl.contains("bookapp.example")) {
            ReaderLogger.debug("RecentVoicesManager", "getRemoteVoiceList: remove yunjiaxin")
            // Voices are dropped when their engine name contains the given substring, not only on
            // an exact match.
            voices = voices.filter { !it.voiceEngine.contains("yunjiaxin") }
        } else {
            ReaderLogger.debug("RecentVoicesManager", "getRemoteVoiceList: no need to remove yunjiaxin")
        }
        return voices
    }

    /**
     * Runs once when the object is initialized; property initializers and this block run in
     * declaration order, so fields declared after it are initialized afterwards.
     */
    init {
        json = Json {
            ignoreUnknownKeys = true
        }

        mutex = Mutex()
    }
    private var cachedBoolean: Boolean? = null

    private var cachedInt: Int? = null

    private var epubPreferenceHolder: PreferencesManager<EpubPreferences>? = null

    suspend fun saveBookVoice(bookId: String, voiceId: String) {
        val application = BaseApp.getInstance()
        // One entry per book: the key is bookVoice.name followed directly by bookId, with no
        // separator.
        val key = stringPreferencesKey(bookVoice.name + bookId)
        // Replaces any earlier voice for the same book.
        application.readerPreference.edit { it[key] = voiceId }
    }

    /**
     * Stores the volume-key switch; its getters read true when it was never saved.
     */
    suspend fun saveVolumeKeyPageTurnEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit { it[volumeKeyPageTurnEnabled] = enabled }
    }

    /**
     * Null when the book has no stored reading mode.
     */
    suspend fun getBookReadingMode(bookKey: String): ReadingMode? {
        val preferences = BaseApp.getInstance().readerPreference.data.first()
        return preferences[bookReadingModeKey(bookKey)]?.let { rawValue ->
            ReadingMode.fromValue(rawValue)
        }
    }

    /**
     * Defaults to false, meaning the disclaimer is still shown.
     */
    suspend fun getShareDisclaimerRemind(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[shareDisclaimerRemind] ?: false
    }

    suspend fun saveBookVoiceUpdateTime(bookId: String, updateTime: Long) {
        val application = BaseApp.getInstance()
        // One update time per book, keyed by the stored name plus the book id.
        val key = longPreferencesKey(bookVoiceUpdateTime.name + bookId)
        application.readerPreference.edit { it[key] = updateTime }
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
        // An empty string replaces the stored list when serialization failed.
        application.readerPreference.edit { it[errorTypesKey] = jsonConfig }
    }

    /**
     * Chapter titles are shown unless saved as off.
     */
    suspend fun getShowChapterTitleEnabled(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[showChapterTitleEnabled] ?: true
    }

    /**
     * Migration first; the in-memory night theme is updated before the write, and the theme's
     * modeValue is stored.
     */
    suspend fun saveColorInNight(colorMode: ReaderTheme) {
        ensureAppearanceMigration()
        val application = BaseApp.getInstance()
        nightColorMode = colorMode
        application.readerPreference.edit { it[colorModeInNight] = colorMode.modeValue }
    }

    /**
     * Same as saveFavoriteVoice: favouriting moves the voice first with its time, unfavouriting
     * removes it.
     */
    suspend fun setVoiceFavorite(voiceId: String, isFavorite: Boolean, addedAt: Long) {
        updateVoicePreferenceAccountForOwner { account ->
            updateFavoriteVoice(isFavorite, voiceId, addedAt, account)
        }
    }

    /**
     * Returns an empty string when the book has no stored voice.
     */
    suspend fun getBookVoice(bookId: String): String {
        val application = BaseApp.getInstance()
        val key = stringPreferencesKey(bookVoice.name + bookId)
        return application.readerPreference.data.first()[key] ?: ""
    }

    /**
     * Emits true while no value is stored.
     */
    fun getShowChapterTitleEnabledFlow(): Flow<Boolean> {
        return BaseApp.getInstance().readerPreference.data.map {
            it[showChapterTitleEnabled] ?: true
        }
    }

    /**
     * Three things share the name colorMode: the parameter, the in-memory field (this.colorMode)
     * and the top-level key, which is why the key is written with its full package name.
     */
    suspend fun saveColorMode(colorMode: ReaderTheme) {
        ensureAppearanceMigration()
        val application = BaseApp.getInstance()
        this.colorMode = colorMode
        application.readerPreference.edit { it[com.solviria.app.reader.preference.colorMode] = colorMode.modeValue }
    }

    /**
     * Returns 0 when no update time is stored for the book.
     */
    suspend fun getBookVoiceUpdateTime(bookId: String): Long {
        val application = BaseApp.getInstance()
        val key = longPreferencesKey(bookVoiceUpdateTime.name + bookId)
        return application.readerPreference.data.first()[key] ?: 0L
    }

    /**
     * Whether a TXT book may open its converted EPUB (AI layout) straight away: true once the user
     * chose not to be asked again before switching.
     */
    suspend fun isTxtConvertedEpubExists(): Boolean = getSwitchAiLayoutRemind()

    /**
     * false until the user opts out of the reminder.
     */
    suspend fun getSwitchAiLayoutRemind(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[switchAiLayoutRemind] ?: false
    }
    /**
     * The block function only builds the write; it runs inside this edit.
     */
    suspend fun saveConvertRemind(dontRemind: Boolean) {
        with(BaseApp.getInstance().readerPreference) {
            edit { prefs ->
                saveConvertRemindBlock(dontRemind)(prefs)
            }
        }
    }

    // The day colour mode that saveColorMode caches (one value under two names).
    private var cachedColorMode: ReaderTheme? by ::colorMode

    /**
     * Reads through cachedColorMode, which is the colorMode field; a missing stored value gives
     * Light, and the result is cached.
     */
    suspend fun getColorMode(): ReaderTheme {
        cachedColorMode?.let { return it }
        val stored = BaseApp.getInstance().readerPreference.data.first()[com.solviria.app.reader.preference.colorMode]
        val result = stored?.let { ReaderTheme.fromModeValue(it) } ?: ReaderTheme.Light
        cachedColorMode = result
        return result
    }

    /**
     * false until the user opts out of the reminder.
     */
    suspend fun getSwitchOriginLayoutRemind():Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[switchOriginLayoutRemind] ?: false
    }

    /**
     * The recent list is read before the edit; the colour, its active flag and the updated recent
     * list are then written in one edit. Example: recent [A, B, C] saving B gives [B, A, C].
     */
    suspend fun saveCustomBackgroundColor(backgroundColor: Int, isNight: Boolean) {
        ensureAppearanceMigration()
        val context = BaseApp.getInstance()
        val currentRecent = getRecentCustomBackgroundColors()
        // Newest colour first, without duplicates, at most six entries.
        val updatedRecent = (listOf(backgroundColor) + currentRecent.filterNot { it == backgroundColor }).take(6)
        with(context.readerPreference) {
            edit { prefs ->
                saveCustomBackgroundColorBlock(
                    isNight,
                    backgroundColor,
                    updatedRecent
                )(prefs)
            }
        }
    }

    /**
     * Serializes the list with Moshi and stores it; on failure the initial empty string is stored.
     */
    suspend fun setFontConfigList(fontConfigs: List<FontConfigItem>) {
        val context = BaseApp.getInstance()
        var fontConfigsJson = ""

        try {
            val moshi = MoshiProvider.getMoshi()
            // The anonymous TypeToken subclass keeps List<FontConfigItem> in its generic
            // superclass, so the element type is available at runtime.
            val genericSuperclass = object : TypeToken<List<FontConfigItem>>() {}.javaClass.genericSuperclass
            // The first type argument of TypeToken<List<FontConfigItem>> is the List type itself,
            // which Moshi needs to build the adapter.
            val type: Type = (genericSuperclass as ParameterizedType).actualTypeArguments.first()
            var listMyData = moshi.adapter<List<FontConfigItem>>(type).indent("")
                .toJson(fontConfigs)

            fontConfigsJson = listMyData
        } catch ( e:Exception) {
            e.printStackTrace()
        }
        ReaderLogger.debug("RecentVoicesManager", "setFontConfigList fontConfigs:$fontConfigs")
        with(context.readerPreference) {
            edit { prefs ->
                setFontConfigListBlock(fontConfigsJson)(prefs)
            }
        }

    }

    /**
     * Cache first; a missing or unrecognised stored value gives Dark, and the result is cached.
     */
    suspend fun getColorModeInNight(): ReaderTheme {
        nightColorMode?.let { return it }
        val stored = BaseApp.getInstance().readerPreference.data.first()[colorModeInNight]
        val result = stored?.let { ReaderTheme.fromModeValue(it, ReaderTheme.Dark) }
            ?: ReaderTheme.Dark
        nightColorMode = result
        return result
    }

    /**
     * Non-suspending read of the caches; before they are filled it gives Dark at night and Light
     * by day.
     */
    fun getCachedColorMode(isNight: Boolean): ReaderTheme =
        if (isNight) {
            nightColorMode ?: ReaderTheme.Dark
        } else {
            cachedColorMode ?: ReaderTheme.Light
        }

    /**
     * Emits true while no value is stored.
     */
    fun getTimeBatteryEnabledFlow(): Flow<Boolean> =
        BaseApp.getInstance().readerPreference.data.map { prefs -> prefs[timeBatteryEnabled] ?: true }

    /**
     * The time-and-battery bar is shown unless saved as off.
     */
    suspend fun getTimeBatteryEnabled(): Boolean {
        return BaseApp.getInstance().readerPreference.data.first()[timeBatteryEnabled] ?: true
    }

    /**
     * Same writes as saveCustomBackgroundColor, plus the image href set or removed, all in one
     * edit.
     */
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
        with(context.readerPreference) {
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

    /**
     * The recent custom background image history keeps at most five entries.
     */
    private const val CUSTOM_BACKGROUND_MAX_COUNT = 5
    private var colorModeState: ReaderTheme? = null
    private var nightColorModeState: ReaderTheme? = null
    private var cachedBooleanState: Boolean? = null
    private var cachedIntState: Int? = null
    private var cachedDoubleState: Double? = null
    /**
     * Same stored name as entryGuideCompletedKey and readerEntryGuideCompletedKey.
     */
    private val ENTRY_GUIDE_COMPLETED: Preferences.Key<Boolean> =
        booleanPreferencesKey("reader_entry_guide_completed")
    private val appearanceMigrationMutex = Mutex()
    /**
     * Public alias with the same stored name as errorTypesKey and readerErrorTypesKey.
     */
    val READER_ERROR_TYPES: Preferences.Key<String> = stringPreferencesKey(
        "reader_error_types"
    )

    /** Stores the current custom background state as JSON (read back by getCustomBackgroundImageState). */
    private object CustomBackgroundImageStateCodec {
        // Encodes with the default Json, the same one getCustomBackgroundImageState decodes with.
        fun MutablePreferences.putState(state: BackgroundImageState) {
            this[customBackgroundImageState] = Json.encodeToString(state)
        }
    }

    /**
     * Saves a custom background and puts it first in the history. The state is clamped and its
     * base colour reconciled before saving; the history is the current one with the same href
     * removed and then capped at five, e.g. [B, A] saving A gives [A, B]. The current state and
     * the history are written in two separate edits, the history on the IO dispatcher.
     */
    suspend fun saveCustomBackgroundImageState(background: BackgroundImageState) {
        ensureAppearanceMigration()
        val appContext = BaseApp.getInstance()
        val normalized = background.clamped().withResolvedBaseColorForSource(appContext)
        val history =
            getRecentCustomBackgroundImages()
                .filterNot { it.href == normalized.href }
        val updatedHistory =
            (listOf(normalized) + history).take(CUSTOM_BACKGROUND_MAX_COUNT)
        appContext.readerPreference.edit { preferences ->
            with(CustomBackgroundImageStateCodec) {
                preferences.putState(normalized)
            }
        }
        // The history write happens after the current state is already stored.
        withContext(Dispatchers.IO) {
            saveDisplayedCustomBackgroundImages(appContext, updatedHistory)
        }
    }

    /**
     * Stores imported fonts as JSON, newest import first; on serialization failure an empty string
     * is stored.
     */
    suspend fun setImportedFontList(fonts: List<ReaderFont>) {
        val appContext = BaseApp.getInstance()
        // Sorted by importedAt descending, so readers of the list see the most recent import
        // first.
        val sortedFonts = fonts.sortedWith(compareByDescending { it.importedAt })
        var json = ""
        try {
            val moshi: Moshi = MoshiProvider.getMoshi()
            // The anonymous subclass keeps the full generic list type for Moshi.
            val type =
                (object : TypeToken<List<ReaderFont>>() {}.javaClass.genericSuperclass as ParameterizedType)
                    .actualTypeArguments
                    .first()
            json = moshi.adapter<List<ReaderFont>>(type).indent("").toJson(sortedFonts)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        appContext.readerPreference.edit { preferences ->
            preferences[importedFontList] = json
        }
    }

    /**
     * false until the user opts out of the convert reminder.
     */
    suspend fun getConvertRemind(): Boolean =
        BaseApp
            .getInstance()
            .readerPreference
            .data
            .first()[convertRemind] ?: false

    /**
     * A missing value gives the default display settings through decodeTtsDisplaySettings.
     */
    suspend fun getTtsDisplaySettings(): TtsDisplaySettingsUiState =
        decodeTtsDisplaySettings(
            BaseApp
                .getInstance()
                .readerPreference
                .data
                .first()[ttsDisplaySettings]
        )

    /**
     * Stores the emotion enhancement switch; its Flow reads true when it was never saved.
     */
    suspend fun saveEmotionEnhancementEnabled(enabled: Boolean) {
        BaseApp
            .getInstance()
            .readerPreference
            .edit { preferences ->
                preferences[emotionEnhancementEnabled] = enabled
            }
    }

    /**
     * A theme plus an optional custom background colour; a null colour means no custom colour is
     * active for that half of the day.
     */
    data class ReaderAppearance(
        val colorMode: ReaderTheme,
        val customBackgroundColor: Int? = null
    ) {
        /**
         * customColor and isCustom below are aliases of the same two facts.
         */
        val hasCustomBackgroundColor: Boolean
            get() = customBackgroundColor != null
        val customColor: Int?
            get() = customBackgroundColor
        val isCustom: Boolean
            get() = hasCustomBackgroundColor
    }

    /**
     * Listening-time record stored as JSON; the defaults let a record with missing fields still be
     * built.
     */
    data class ListeningTimePreference(
        val startTime: Long = 0,
        val listeningTime: Long = 0,
        val type: String = "standard"
    )

    // ---- Keys and helpers the merged slices call, written from those callers ----

    /** The user's imported fonts (the stored imported-font list). */
    suspend fun loadFonts(): List<ReaderFont> = getImportedFontList()

    /** Replaces the stored imported-font list. */
    suspend fun saveFonts(fonts: List<ReaderFont>) = setImportedFontList(fonts)

    /** The imported-font list as it changes. */
    fun savedFonts(): StateFlow<List<ReaderFont>> = getImportedFontListFlow()

    /** The stored background music: its source (off, built-in sound or external) and volume. */
    private fun Preferences.toBackgroundMusicSettings(): BackgroundMusicSettings {
        /**
         * An absent or unknown source reads as Off; a built-in choice with missing fields gets
         * empty strings for them.
         */
        val selection = when (this[backgroundMusicSource]) {
            "builtin" -> BackgroundMusicSelection.BuiltIn(
                this[backgroundMusicSoundId].orEmpty(),
                this[backgroundMusicSoundName].orEmpty(),
                this[backgroundMusicAudioUrl].orEmpty(),
            )
            "external" -> BackgroundMusicSelection.External
            else -> BackgroundMusicSelection.Off
        }
        /**
         * A missing volume falls back to the default settings' volume.
         */
        return BackgroundMusicSettings(selection, this[backgroundMusicVolume] ?: BackgroundMusicSettings.Default.volume)
    }

    /**
     * Written as the matching string so toBackgroundMusicSettings can read it back, e.g. BuiltIn
     * becomes "builtin".
     */
    private fun MutablePreferences.putBackgroundMusicSelection(selection: BackgroundMusicSelection) {
        this[backgroundMusicSource] = when (selection) {
            is BackgroundMusicSelection.BuiltIn -> "builtin"
            BackgroundMusicSelection.External -> "external"
            BackgroundMusicSelection.Off -> "off"
        }
        // Sound fields are only written for a built-in choice; other choices leave previously
        // stored fields in place.
        if (selection is BackgroundMusicSelection.BuiltIn) {
            this[backgroundMusicSoundId] = selection.soundId
            this[backgroundMusicSoundName] = selection.soundName
            this[backgroundMusicAudioUrl] = selection.audioUrl
        }
    }

    private fun MutablePreferences.applyReviewRatingPromptPending(snapshot: Map<String, Long>) {
        // org.json turns the map into a JSON object string; only the key's presence is checked by
        // isReviewRatingPromptPending.
        this[reviewRatingPromptPending] = org.json.JSONObject(snapshot).toString()
    }

    /** The prompt was shown: it is no longer pending and is not shown again. */
    private fun MutablePreferences.applyReviewRatingPromptShown() {
        // The pending marker is removed and the shown flag set in the same edit.
        remove(reviewRatingPromptPending)
        this[reviewRatingPromptShown] = true
    }

    private fun MutablePreferences.clearListeningTimeEdit() {
        remove(com.solviria.app.reader.preference.listeningTime)
    }

    private fun MutablePreferences.clearReadingTimeEdit() {
        remove(com.solviria.app.reader.preference.readingTime)
    }

    private fun MutablePreferences.clearReviewRatingPromptPendingEdit() {
        remove(reviewRatingPromptPending)
    }

    /**
     * Sets the same flag that isReaderEntryGuideCompleted reads.
     */
    private fun MutablePreferences.completeReaderEntryGuideEdit() {
        this[readerEntryGuideCompletedKey] = true
    }

    /** The cached day or night theme, for callers that cannot suspend (Light until loaded). */
    fun getColorModeSync(isNight: Boolean): ReaderTheme =
        (if (isNight) nightColorMode else colorMode ?: cachedColorMode) ?: ReaderTheme.Light

    /** Whether a PDF/TXT book (by its uri) has a finished converted EPUB. */
    suspend fun setPdfConvertedFlag(uriString: String, converted: Boolean) {
        // One flag per document, keyed by a fixed prefix plus the URI string.
        BaseApp.getInstance().readerPreference.edit { it[booleanPreferencesKey("pdf_converted_$uriString")] = converted }
    }

    /** The native-source switch (off until set). */
    suspend fun isNativeSourceEnabled(): Boolean =
        BaseApp.getInstance().readerPreference.data.first()[booleanPreferencesKey("native_source_enabled")] ?: false

    /**
     * Writes the flag that isNativeSourceEnabled reads with a default of false.
     */
    suspend fun setNativeSourceEnabled(enabled: Boolean) {
        BaseApp.getInstance().readerPreference.edit { it[booleanPreferencesKey("native_source_enabled")] = enabled }
    }

    /**
     * false until a conversion was recorded for that URI.
     */
    suspend fun getPdfConvertedFlag(uriString: String): Boolean =
        BaseApp.getInstance().readerPreference.data.first()[booleanPreferencesKey("pdf_converted_$uriString")] ?: false

    /** The EPUB font size (the reader's font scale), following the stored preferences. */
    fun getFontSizeFlow(): Flow<Double?> =
        kotlinx.coroutines.flow.flow { emitAll(loadLegacyPreferencesManager().preferences.map { it.fontSize.also { size -> fontSize = size } }) }

    /** The last EPUB font scale read through getFontSizeFlow (null before the first read). */
    fun getFontSize(): Double? = fontSize

    /** The EPUB type scale, following the stored preferences. */
    fun getFontScaleFlow(): Flow<Double?> =
        kotlinx.coroutines.flow.flow { emitAll(loadLegacyPreferencesManager().preferences.map { it.typeScale }) }

    /**
     * PDF theme keys; savePdfColorMode stores a JSON-encoded theme under these.
     */
    private val pdfColorModeKey = stringPreferencesKey("pdf_color_mode")
    private val pdfNightColorModeKey = stringPreferencesKey("pdf_night_color_mode")
    private val pdfUseNightModeKey = booleanPreferencesKey("pdf_use_night_mode")
    /**
     * Global night-mode flag; savePdfColorModeForNonPdf sets it to false when no background image
     * is stored.
     */
    private val useNightModeKey = booleanPreferencesKey("use_night_mode")
    private val colorInNightKey = stringPreferencesKey("color_in_night")
    /**
     * Alias of backgroundImageHref, so writes here are what getBackgroundImageHref reads.
     */
    private val backgroundImagePathKey = backgroundImageHref
    /**
     * Written by saveBackgroundMusicSettings as true for any selection other than Off.
     */
    private val backgroundMusicEnabledKey = booleanPreferencesKey("background_music_enabled")
    /**
     * Written as true only for a built-in sound.
     */
    private val backgroundMusicOpenLoopKey = booleanPreferencesKey("background_music_open_loop")
    /**
     * Alias of importedFontList, which setImportedFontList writes.
     */
    private val importedFont = importedFontList
    /**
     * Used as the default font colour in getFontColor and getCachedFontColor.
     */
    private val defaultNightBackgroundColor = Color.BLACK

    /**
     * Each helper builds a key by name; keys with the same name and type are equal, so building
     * them again on each call addresses the same stored value.
     */
    private fun getPdfColorModeKey() = pdfColorModeKey
    /**
     * Holds the appearance migration version; 3 means ensureAppearanceMigration has already run.
     */
    private fun getReaderAppearanceMigrationVersion() = intPreferencesKey("reader_appearance_migration_version")
    /**
     * The set of selected theme ids kept in step with each theme's own selected flag.
     */
    private fun getSelectedColorModesKey() = stringSetPreferencesKey("selected_color_modes")
    /**
     * JSON list of voice ids; the migration makes sure it holds at least one id.
     */
    private fun getTtsVoiceIdKey() = stringPreferencesKey("tts_voice_id")
    private fun getTtsSelectedVoiceIdsKey() = stringSetPreferencesKey("tts_selected_voice_ids")
    /**
     * The last-used voice id, kept inside the selected set by the migration.
     */
    private fun getTtsLastVoiceIdKey() = stringPreferencesKey("tts_last_voice_id")
    private fun getTtsCustomColorListKey() = stringPreferencesKey("tts_custom_color_list")
    private fun getTtsUseBaseHighlightColorKey() = booleanPreferencesKey("tts_use_base_highlight_color")
    /**
     * Native background image key removed by clearBackgroundImage.
     */
    private fun getNativeBackgroundImage() = stringPreferencesKey("native_background_image")
    /**
     * Guest migration keys removed by clearGuestMigrationIfComplete.
     */
    private fun getGuestMigrationDraftKey() = stringPreferencesKey("guest_migration_draft")
    private fun getAuthPendingActionKey() = stringPreferencesKey("auth_pending_action")
    /**
     * Legacy voice and speed keys, also removed by clearGuestMigrationIfComplete.
     */
    private fun getLegacyRecentVoicesKey() = stringPreferencesKey("recent_voices")
    private fun getLegacySelectedVoicesKey() = stringPreferencesKey("selected_voices")
    private fun getLegacyTtsSelectedVoiceKey() = stringPreferencesKey("tts_selected_voice")
    private fun getLegacyTtsSpeedKey() = stringPreferencesKey("tts_speed")

    /** Per-owner voice JSON and its update time (the owner's key keeps members and guests apart). */
    private fun getVoicePreferenceJsonKeyForOwner(owner: VoicePreferenceOwner) =
        stringPreferencesKey("voice_preference_json_" + owner.key)

    /**
     * Update time stored per owner key, read and seeded by switchVoicePreferenceOwner.
     */
    private fun getVoicePreferenceUpdatedAtKeyForOwner(owner: VoicePreferenceOwner) =
        longPreferencesKey("voice_preference_updated_at_" + owner.key)

    /** Moves a theme's old per-theme custom background flag into the light/night custom colour keys. */
    private fun migrateCustomBackground(prefs: MutablePreferences, theme: ReaderTheme) {
        // Without a legacy colour nothing changes. A night theme copies the colour to the night
        // key and any other theme to the light key, only when that key is empty; the legacy key
        // itself is kept, so hasCustomBackgroundColor still sees it.
        val color = prefs[customBackgroundColor] ?: return
        if (theme.isNight) {
            if (prefs[customBackgroundColorInNight] == null) prefs[customBackgroundColorInNight] = color
        } else if (prefs[customBackgroundColorInLight] == null) {
            prefs[customBackgroundColorInLight] = color
        }
    }

    /**
     * Removes every queued operation with the same voice id and type, whatever its other fields.
     */
    private fun removePendingFavoriteOperation(
        operation: PendingFavoriteVoiceOperation,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState = account.copy(
        pendingFavoriteOperations = account.pendingFavoriteOperations.filterNot {
            it.voiceId == operation.voiceId && it.voiceType == operation.voiceType
        }
    )

    /**
     * Recent ids first, then favourites, keeping the first copy of each, e.g. [a, b] and [b, c]
     * give [a, b, c].
     */
    private val VoicePreferenceAccountState.allVoiceIds: List<String>
        get() = (recentVoiceIds + favoriteVoiceIds).distinct()

    /** The stored account of the owner with this user id (a default one when none is stored). */
    private suspend fun getVoicePreferenceAccountState(context: Context, userId: String): VoicePreferenceAccountState {
        // Decodes the store from a fresh snapshot; an undecodable store gives the default store
        // and so the default account.
        val store = decodeVoicePreferenceStore(context.readerPreference.data.first()[voicePreferenceStoreV2])
        // Matches the part of each owner key after the first ':' against the user id, e.g. "x:42"
        // matches "42"; a key without ':' is compared whole. The first match wins.
        return store.accounts.entries.firstOrNull { it.key.substringAfter(':') == userId }?.value
            ?: VoicePreferenceAccountState()
    }

    /**
     * Reads the owner's favourites from the given snapshot, so combine can recompute without
     * another DataStore read.
     */
    private fun favoriteVoiceIdList(owner: VoicePreferenceOwner?, preferences: Preferences): List<String> {
        owner ?: return emptyList()
        return decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2]).accounts[owner.key]?.favoriteVoiceIds
            ?: emptyList()
    }

    /**
     * Stores the value as the EPUB fontSize factor, converted to Double.
     */
    private fun withFontScale(scale: Number, current: EpubPreferences): EpubPreferences =
        current.copy(fontSize = scale.toDouble())

    /**
     * The int is taken as a colour value and wrapped in the navigator's Color type.
     */
    private fun withColorSetting(extra: Int, current: EpubPreferences): EpubPreferences =
        current.copy(textColor = org.readium.r2.navigator.preferences.Color(extra))

    /**
     * Only two alignments are produced here: JUSTIFY or START.
     */
    private fun withTextAlign(justify: Boolean, current: EpubPreferences): EpubPreferences =
        current.copy(textAlign = if (justify) TextAlign.JUSTIFY else TextAlign.START)

    /** Page animation 3 is the scrolling mode; every other animation pages. */
    private fun EpubPreferences.withLayoutMode(pageAnim: Int): EpubPreferences = copy(scroll = pageAnim == 3)

    /** Drops the given pending favourite operations from one owner's account. */
    private suspend fun replacePendingFavoriteOperations(ownerKey: String, matching: List<PendingFavoriteVoiceOperation>) {
        // An empty match list returns before locking; otherwise exactly equal operations are
        // removed.
        if (matching.isEmpty()) return
        updateVoicePreferenceAccount(ownerKey) { account ->
            account.copy(pendingFavoriteOperations = account.pendingFavoriteOperations - matching.toSet())
        }
    }

    /** Drops the given pending recent voices from one owner's account. */
    private suspend fun replacePendingRecentVoices(ownerKey: String, matching: List<PendingRecentVoice>) {
        // Same pattern for pending recent voices of one owner.
        if (matching.isEmpty()) return
        updateVoicePreferenceAccount(ownerKey) { account -> removePendingRecentVoices(matching.toSet(), account) }
    }

    /** Removes accounts left with nothing in them, so the stored JSON does not keep empty entries. */
    private suspend fun clearVoicePreferenceCachesIfEmpty() {
        // Drops accounts equal to a fresh default account and writes the store back only when at
        // least one was dropped, under the same mutex as other store updates.
        mutex.withLock {
            BaseApp.getInstance().readerPreference.edit { preferences ->
                val store = decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
                val kept = store.accounts.filterValues { it != VoicePreferenceAccountState() }
                if (kept.size != store.accounts.size) {
                    preferences[voicePreferenceStoreV2] = json.encodeToString(
                        VoicePreferenceStoreState.serializer(), store.copy(accounts = kept)
                    )
                }
            }
        }
    }

    /**
     * List minus element removes only the first occurrence; recent lists built by addRecentVoice
     * hold each id once.
     */
    private fun removeRecentVoiceId(voiceId: String, state: VoicePreferenceAccountState): VoicePreferenceAccountState =
        state.copy(recentVoiceIds = state.recentVoiceIds - voiceId, recentVoiceAddedAt = state.recentVoiceAddedAt - voiceId)

    /** The new voice goes first; an older entry for the same voice and type is dropped. */
    private fun appendPendingRecentVoice(voice: PendingRecentVoice, account: VoicePreferenceAccountState): VoicePreferenceAccountState =
        account.copy(pendingRecentVoices = (listOf(voice) + account.pendingRecentVoices).distinctBy { it.voiceType to it.voiceId })

    /** Stores the PDF theme for day and night and keeps the in-memory modes in step. */
    private suspend fun savePdfColorMode(base: ReaderTheme) {
        // Sets both in-memory themes before writing, so the cached getters report the PDF theme at
        // once.
        colorMode = base
        nightColorMode = base
        BaseApp.getInstance().readerPreference.edit { pref ->
            pref[pdfColorModeKey] = jsonFile.encodeToString(base)
            pref[pdfNightColorModeKey] = jsonFile.encodeToString(base)
        }
    }

    /**
     * Returns the write as a function so saveConvertRemind can run it inside its edit.
     */
    private fun saveConvertRemindBlock(dontRemind: Boolean): (MutablePreferences) -> Unit = { prefs ->
        prefs[convertRemind] = dontRemind
    }

    /**
     * Writes the colour and switches its active flag on for the chosen half of the day; the recent
     * colour list is shared by day and night.
     */
    private fun saveCustomBackgroundColorBlock(
        isNight: Boolean,
        backgroundColor: Int,
        recent: List<Int>,
    ): (MutablePreferences) -> Unit = { prefs ->
        if (isNight) {
            prefs[customBackgroundColorInNight] = backgroundColor
            prefs[customBackgroundColorActiveInNight] = true
        } else {
            prefs[customBackgroundColorInLight] = backgroundColor
            prefs[customBackgroundColorActiveInLight] = true
        }
        prefs[recentCustomBackgroundColors] = Json.encodeToString(recent)
    }

    /**
     * Reuses the colour block, then sets or removes the image href in the same edit.
     */
    private fun saveCustomBackgroundImageBlock(
        isNight: Boolean,
        backgroundColor: Int,
        imageHref: String?,
        recent: List<Int>,
    ): (MutablePreferences) -> Unit = { prefs ->
        saveCustomBackgroundColorBlock(isNight, backgroundColor, recent)(prefs)
        if (imageHref == null) prefs.remove(backgroundImageHref) else prefs[backgroundImageHref] = imageHref
    }

    /**
     * A null string removes the stored list; any other string replaces it.
     */
    private fun setFontConfigListBlock(fontConfigsJson: String?): (MutablePreferences) -> Unit = { prefs ->
        if (fontConfigsJson == null) prefs.remove(fontConfigList) else prefs[fontConfigList] = fontConfigsJson
    }

    /** Writes the shown custom-background history, newest first. */
    private suspend fun saveDisplayedCustomBackgroundImages(context: Context, history: List<BackgroundImageState>) {
        // Encoded with the json instance; getRecentCustomBackgroundImages reads it back with the
        // default Json.
        context.readerPreference.edit { preferences ->
            preferences[recentCustomBackgroundImages] = json.encodeToString(history)
        }
    }
}

