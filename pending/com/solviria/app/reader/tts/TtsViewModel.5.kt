package com.solviria.app.reader.tts

import com.solviria.app.core.model.Result
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.utils.extensions.getCharacterOffset
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import feature.emotion.EmotionEnhancementState
import app.log.ReaderLogger
import calvevia.MultiRoleSelection
import java.util.Locale
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator

class TtsViewModel(): j_2.b_2, TtsMenuStateListener {
    companion object {
        private const val TAG = "TtsViewModel"
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    /**
     * Created lazily on first access, so the navigators above read the editor's current
     * preferences at the moment they are built.
     */
    private val preferencesViewModel: UserPreferencesViewModel<a1_2, AndroidTtsPreferences> by lazy {
        createPreferencesViewModel()
    }

    /**
     * Builds an editor for the given preferences that knows the voices of the current Android TTS navigator.
     */
    private fun createLocalPreferencesEditor(preferences: AndroidTtsPreferences): LocalTtsPreferencesEditor {
        val wrapped = navigatorFactory.j(preferences)
        // Falls back to an empty voice set when no Android TTS navigator is active, so the editor
        // can be built before playback starts.
        val voices = currentAndroidTtsNavigator()?.C() ?: emptySet()

        return LocalTtsPreferencesEditor(wrapped, voices)
    }

    private suspend fun generateTtsNavigator(
        initLocator: Locator?,
        mode: TtsPlaybackMode,
    ): j_2<*, AndroidTtsPreferences, *, *>? {
        ReaderLogger.debug(TAG, "generateTtsNavigator initLocator:$initLocator")

        // Audiobook mode bypasses the playback mode choice entirely and always uses the media
        // navigator.
        if (isAudioBookMode) {
            return generateMediaNavigator(initLocator, mode)
        }

        ReaderLogger.debug(TAG, "generateTtsNavigator preferences after:${preferencesViewModel.editor.value.preferences}")
        ReaderLogger.debug(TAG,"generateTtsNavigator preferences publication:${publication.o().m()}")

        ReaderLogger.debug(TAG, "select playback mode=${mode}")
        // Each branch returns the navigator on success; on failure it emits an OnError event and
        // returns null, so callers must handle a null navigator.
        when(mode) {
            TtsPlaybackMode.OFFLINE -> {
                val navigatorFactory = offlineNavigatorFactory
                if (navigatorFactory != null) {
                    when (
                        val navigatorResult = navigatorFactory.g(
                            listener = this@TtsViewModel,
                            initialLocator = initLocator,
                            initialPreferences = preferencesViewModel.editor.value.preferences
                        )
                    ) {
                        is org.readium.r2.shared.util.p_2.c_2 -> return navigatorResult.e()
                        is org.readium.r2.shared.util.p_2.b_2 -> {
                            // The failure value is cast to TtsNavigatorFactory.c_2; any other
                            // error type would throw here instead of being reported.
                            val error = navigatorResult.e() as TtsNavigatorFactory.c_2
                            ReaderLogger.warn(TAG, "Offline navigator initialization failed: ${error.message}")
                            eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(error)))
                        }
                    }
                }

                // Reached both when the factory is absent and when it was present but failed; the
                // failure path has already sent its own error, so only a missing factory reports
                // ModelUnavailable here.
                if (offlineNavigatorFactory == null) {
                    ReaderLogger.warn(TAG, "Offline navigator factory unavailable")
                    eventChannel.send(Event.OnError(TtsError.OfflineTtsError(OfflineTtsException.ModelUnavailable())))
                }
                return null
            }
            // Both remote modes share the same remote factory; the mode itself is not passed on to
            // it.
            TtsPlaybackMode.REMOTE_LEGACY,
            TtsPlaybackMode.REMOTE_CHUNK -> {
                when(
                    val navigatorResult = remoteNavigatorFactory.g(
                        listener = this@TtsViewModel,
                        initialLocator = initLocator,
                        initialPreferences = preferencesViewModel.editor.value.preferences
                    )
                ) {
                    is org.readium.r2.shared.util.p_2.c_2 -> return navigatorResult.e()
                    is org.readium.r2.shared.util.p_2.b_2 -> {
                        val error = navigatorResult.e() as TtsNavigatorFactory.c_2
                        ReaderLogger.error(TAG, "init remote failed: msg ${error.message} cause ${error.cause?.message}")
                        eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(error)))
                    }
                }
                return null
            }
            TtsPlaybackMode.SYSTEM -> {
                when(
                    val navigatorResult = navigatorFactory.g(
                        listener = this@TtsViewModel,
                        initialLocator = initLocator,
                        initialPreferences = preferencesViewModel.editor.value.preferences
                    )
                ) {
                    is org.readium.r2.shared.util.p_2.c_2 -> return navigatorResult.e()
                    is org.readium.r2.shared.util.p_2.b_2 -> {
                        val error = navigatorResult.e() as TtsNavigatorFactory.c_2
                         eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(error)))
                    }
                }
                return null
            }
        }
    }

    private suspend fun initRemoteVoiceList() {
        val voiceList = ReaderPreference.loadRemoteVoices()

        ReaderLogger.debug(TAG, "get remote voice list from preference")

        // Cached voices are applied first so a list is shown before the network call returns; a
        // successful fetch then rebuilds it, and any other result keeps the cached list.
        buildVoiceList(voiceList)

        when(val voiceResult = ReaderRepository.fetchRemoteVoices()) {
            is Result.Success -> {
                ReaderLogger.debug(TAG,"get remote voice list from server")
                buildVoiceList(voiceResult.data)
            }
            is Result.EmptyData -> {
                ReaderLogger.warn(TAG, "get remote voice list from server empty:${voiceResult.msg}")
            }
            is Result.Error -> {
                ReaderLogger.warn(TAG, "get remote voice list from server failed:${voiceResult.exception.message}")
            }
            is Result.Failed -> {
                ReaderLogger.warn(TAG, "get remote voice list from server failed:${voiceResult.errorCode}, ${voiceResult.errorMsg}")
            }
            Result.Idle -> {
                ReaderLogger.warn(TAG,"get remote voice list from server idle")
            }
        }
    }

    /**
     * Ready only when the state is Enabled and its enhancement flag is also on.
     */
    private fun isUiStateReady(uiState: EmotionEnhancementState): Boolean = uiState is EmotionEnhancementState.Enabled && uiState.emotionEnhancementEnabled

    private fun isLocaleSupported(
        targetLocale: Locale?,
        supportedLocales: List<Locale>,
    ): Boolean {
        // A null locale, a blank language or the undetermined tag "und" counts as unsupported
        // rather than matching an entry.
        val targetLanguage = targetLocale
            ?.language
            ?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
            ?: return false

        // Only the language part is compared, ignoring case, so a region or script difference
        // still matches; an empty supported list always yields false.
        return supportedLocales.any { supportedLocale ->
            supportedLocale.language.equals(targetLanguage, ignoreCase = true)
        }
    }

    private suspend fun resolveMultiRoleEnableContext(): MultiRoleEnableContext? {
        // Falls back to the chapter locator, then the current one, when the visible locator has no position.
        val locator = locatorFlow.value
            .takeIf { !publication.getCharacterOffset(it).isNullOrBlank() }
            ?: chapterLocatorFlow.value
            ?: currentLocatorState.value

        // Returns null when even the fallback locator yields no character offset, so a blank
        // position never reaches MultiRoleEnableContext.
        val position = publication.getCharacterOffset(locator)
            ?.takeIf(String::isNotBlank)
            ?: return null

        // Uses the publication's locale language when known, otherwise the default locale's
        // language.
        val language = getPublicationLocale()?.language
            ?: getDefaultLocale().language

        return MultiRoleEnableContext(
            language = language,
            position = position
        )
    }

    private fun isMultiRoleSelectionActive(): Boolean =
        multiRoleSelectionState.value is MultiRoleSelection.Active
}
