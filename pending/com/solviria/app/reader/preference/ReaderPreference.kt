package com.solviria.app.reader.preference

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.local.VoicePreferenceAccountState
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState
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

object ReaderPreference {

    private val entryGuideCompletedKey = booleanPreferencesKey("reader_entry_guide_completed")
    /**
     * Lets stored JSON with fields not in the current model still decode.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }
    private var colorMode: ReaderTheme? = null
    private var nightColorMode: ReaderTheme? = null
    private var reduceMotionValue: Boolean? = null
    private var lineSpacingValue: Int? = null
    private val voicePreferenceOwnerFlow = MutableStateFlow<VoicePreferenceOwner?>(null)
    private val mutex = Mutex()
    private var cachedEpubPreferences: PreferencesEditor<EpubPreferences>? = null
    private val legacyMutex = Mutex()
    private var fontSize: Double? = null
    private val errorTypesKey = stringPreferencesKey("reader_error_types")

    private suspend fun getVoicePreferenceStore(): VoicePreferenceStoreState {
        val preferences = BaseApp.getInstance().readerPreferencesDataStore.data.first()
        return decodeVoicePreferenceStore(preferences[voicePreferenceStoreKey])
    }

    private fun applySyncedRecentVoices(
        incomingAddedAt: Map<String, Long>,
        incomingVoiceIds: List<String>,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState {
        // Only entries with a real timestamp take part in the merge.
        val mergedAddedAt = account.recentVoiceAddedAt + incomingAddedAt.filter { it.value > 0L }
        // Merging is left unbounded so the 20-entry cap is applied only after ordering against the
        // merged timestamps.
        val recentVoiceIds = orderRecentVoiceIds(
            mergeRecentVoiceIds(account.recentVoiceIds, incomingVoiceIds, Int.MAX_VALUE),
            mergedAddedAt,
        ).take(20)
        // Timestamps are pruned to the kept ids so the map never outgrows the list.
        return account.copy(
            recentVoiceIds = recentVoiceIds,
            recentVoiceAddedAt = mergedAddedAt.filterKeys { it in recentVoiceIds },
        )
    }

    private fun addRecentVoice(
        voiceId: String,
        addedAt: Long,
        account: VoicePreferenceAccountState,
    ): VoicePreferenceAccountState {
        // Adding a voice already in the map overwrites its timestamp with addedAt.
        val recentVoiceAddedAt = account.recentVoiceAddedAt + (voiceId to addedAt)
        // The new voice goes first; at most 20 recent voices are kept.
        val recentVoiceIds = orderRecentVoiceIds(
            listOf(voiceId) + account.recentVoiceIds.filter { it != voiceId },
            recentVoiceAddedAt,
        ).take(20)
        // Drops timestamps for voices pushed out by the cap.
        return account.copy(
            recentVoiceIds = recentVoiceIds,
            recentVoiceAddedAt = recentVoiceAddedAt.filterKeys { it in recentVoiceIds },
        )
    }

    private suspend fun updateCurrentVoicePreferenceAccount(
        transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState,
    ) {
        // With no owner set, the update is silently dropped.
        val owner = voicePreferenceOwnerFlow.value ?: return
        updateVoicePreferenceAccount(owner.key, transform)
    }

    private suspend fun updateVoicePreferenceAccount(
        ownerKey: String,
        transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState,
    ) {
        // All accounts share one JSON string, so each edit decodes the whole store, replaces one
        // account and re-encodes it. Other accounts are kept as they were.
        mutex.withLock {
            BaseApp.getInstance().readerPreferencesDataStore.edit { preferences ->
                val store = decodeVoicePreferenceStore(preferences[voicePreferenceStoreKey])
                // An owner with no stored account starts from a default state.
                val account = store.accounts[ownerKey] ?: VoicePreferenceAccountState()
                preferences[voicePreferenceStoreKey] = json.encodeToString(
                    VoicePreferenceStoreState.serializer(),
                    store.copy(accounts = store.accounts + (ownerKey to transform(account))),
                )
            }
        }
    }

    /**
     * The cache check and fill are unguarded here; the shown caller holds legacyMutex, so the
     * manager is created once.
     */
    private suspend fun loadLegacyPreferencesManager(): PreferencesEditor<EpubPreferences> {
        val cached = cachedEpubPreferences
        if (cached != null) return cached

        val factory: PreferencesManagerFactory<EpubPreferences> =
            EpubPreferencesManagerFactory(getNavigatorPreferencesDataStore(BaseApp.getInstance()))
        return factory
            .create("user_setting_preference_epub")
            .also { cachedEpubPreferences = it }
    }

    private suspend fun updateLegacyReaderPreferences(
        transform: (EpubPreferences) -> EpubPreferences,
    ) {
        legacyMutex.withLock {
            val manager = loadLegacyPreferencesManager()
            // Read, transform and write happen under the lock, so concurrent updates don't
            // overwrite each other.
            val nextPreferences = transform(manager.preferences.value)
            manager.edit(nextPreferences)
        }
    }

    private fun ReaderTheme.resolveBaseColorSource(): CustomBackgroundBaseColorSource {
        // Only DarkTheme maps to DARK; every other theme uses LIGHT.
        return if (this == ReaderTheme.DarkTheme) {
            CustomBackgroundBaseColorSource.DARK
        } else {
            CustomBackgroundBaseColorSource.LIGHT
        }
    }

    private suspend fun BackgroundImageState.withResolvedBaseColorForSource(
        context: Context,
    ): BackgroundImageState {
        val resolvedBaseColor = resolveBaseColor(
            context = context,
            baseColorSource = baseColorSource,
            customColor = baseColor,
        )
        // An unchanged colour returns the same instance and keeps the existing rendered output.
        if (resolvedBaseColor == baseColor) {
            return this
        }

        // The old render was made for the previous colour, so it is cleared.
        val updatedBackgroundImage = copy(
            baseColor = resolvedBaseColor,
            renderedHref = "",
        )
        // Below Android 12 an image with an href is re-rendered on Dispatchers.Default. Otherwise
        // the cleared value is returned as is.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && updatedBackgroundImage.hasHref()) {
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
     * The key embeds bookId, so each book stores its own value.
     */
    private fun bookTranslationDisplayModeKey(bookId: String): Preferences.Key<Int> =
        intPreferencesKey("book_translation_display_mode_$bookId")

    private fun bookTranslationEnabledKey(bookId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("book_translation_enabled_$bookId")

    private fun isNightMode(context: Context): Boolean {
        // The mask keeps only the night bits; UI_MODE_NIGHT_UNDEFINED counts as not night.
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    private fun bookTranslationInitializedKey(bookId: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("book_translation_initialized_$bookId")

    private fun bookTranslationRememberedPairKey(bookId: String): Preferences.Key<String> =
        stringPreferencesKey("book_translation_remembered_pair_$bookId")

    private fun bookTranslationSourceKey(bookId: String): Preferences.Key<String> =
        stringPreferencesKey("book_translation_source_$bookId")

    private fun bookTranslationTargetKey(bookId: String): Preferences.Key<String> =
        stringPreferencesKey("book_translation_target_$bookId")

}
