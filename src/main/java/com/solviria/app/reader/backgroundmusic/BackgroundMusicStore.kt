/*
 * Holds the reader's background music settings, playback state and list of available sounds as
 * state flows, and keeps the settings in step with saved preferences. Construction starts two
 * coroutines: one collects the sound list and the other restores saved settings, and each then
 * checks the chosen built-in sound against the list. Public setters go through updateSettings,
 * which applies the change atomically, marks it as awaiting its saved copy and schedules a save
 * that is debounced for volume. awaitSettingsRestored lets callers wait until the first restored
 * value has been received.
 */
package com.solviria.app.reader.backgroundmusic

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.reader.backgroundmusic.data.BackgroundSoundSource
import com.solviria.app.reader.backgroundmusic.data.EmptyBackgroundSoundSource
import com.solviria.app.reader.backgroundmusic.model.BackgroundMusicPlaybackState
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import backgroundmusic.BackgroundMusicSelection
import backgroundmusic.BackgroundMusicSettings
import backgroundmusic.BackgroundSound

class BackgroundMusicStore(
    context: Context,
    soundRepository: BackgroundSoundSource = EmptyBackgroundSoundSource,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others.
     * Main.immediate runs them on the main thread without redispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val settingsState = MutableStateFlow(BackgroundMusicSettings.Default)
    val settingsFlow: StateFlow<BackgroundMusicSettings> = settingsState.asStateFlow()

    private val playbackState = MutableStateFlow(BackgroundMusicPlaybackState.IDLE)
    val playbackStateFlow: StateFlow<BackgroundMusicPlaybackState> =
        playbackState.asStateFlow()

    fun setPlaybackState(state: BackgroundMusicPlaybackState) {
        this.playbackState.value = state
    }

    private val soundsFlow = MutableStateFlow<List<BackgroundSound>>(emptyList())

    val sounds: StateFlow<List<BackgroundSound>> =
        soundsFlow.asStateFlow()

    // Settings changed locally whose saved copy has not yet come back from the preference flow.
    private var persistedSettings: BackgroundMusicSettings? = null
    private var cachedSounds: List<BackgroundSound>? = null
    private var settingsSaveJob: Job? = null
    /**
     * Completed on the first settings emission, including the default emitted after a restore
     * failure; later complete calls have no effect.
     */
    private val settingsRestored = CompletableDeferred<Unit>()

    init {
        scope.launch {
            soundRepository.getSounds()
                .catch { error ->
                    ReaderLogger.error(
                        TAG,
                        "Failed to load background music list",
                        error
                    )
                    // On a load failure an empty list is published, so syncSelectedSound then
                    // finds no match and turns any built-in selection Off.
                    emit(emptyList())
                }
                .collect { sounds ->
                    if (sounds == null) return@collect
                    cachedSounds = sounds
                    soundsFlow.value = sounds
                    syncSelectedSound()
                }
        }


        scope.launch {
            ReaderPreference.getBackgroundMusicSettingsFlow(appContext)
                .catch { error ->
                    ReaderLogger.error(
                        TAG,
                        "Failed to restore background music settings",
                        error
                    )
                    emit(BackgroundMusicSettings.Default)
                }
                .conflate()
                .collect { restoredSettings ->
                    if (persistedSettings == null || persistedSettings == restoredSettings) {
                        settingsState.value = restoredSettings
                        if (persistedSettings == restoredSettings) {
                            persistedSettings = null
                        }
                    }
                    // Runs even when the restored value was ignored, so the selection is rechecked
                    // against the sound list on every emission.
                    syncSelectedSound()
                    settingsRestored.complete(Unit)
                }
        }
    }

    suspend fun awaitSettingsRestored() {
        settingsRestored.await()
    }

    fun persistNow() {
        // Cancels any pending debounced save and writes the current settings straight away.
        schedulePersist(delayMillis = 0L)
    }

    fun selectSound(sound: BackgroundSound) {
        updateSettings { current ->
            current.copy(
                selection = BackgroundMusicSelection.BuiltIn(
                    soundName = sound.id,
                    soundId = sound.name,
                    audioUrl = sound.audioUrl
                )
            )
        }
    }

    fun clearSelection() {
        updateSettings { current ->
            current.copy(selection = BackgroundMusicSelection.External)
        }
    }

    fun resetSelection() {
        updateSettings { current ->
            current.copy(selection = BackgroundMusicSelection.Off)
        }
    }

    fun setVolume(volume: Int) {
        // Volume is clamped to 0..100, so 150 stores 100 and -5 stores 0.
        updateSettings(persistDelayMillis = SETTINGS_SAVE_DEBOUNCE_MILLIS) { current ->
            current.copy(volume = volume.coerceIn(0, 100))
        }
    }


    private fun updateSettings(
        persistDelayMillis: Long = 0L,
        transform: (BackgroundMusicSettings) -> BackgroundMusicSettings
    ) {
        // compareAndSet fails if the value changed between read and write, and the loop then
        // retries. Because of this, transform may run more than once and should be free of side
        // effects.
        while (true) {
            val currentSettings = settingsState.value
            val updated = transform(currentSettings)
            if (settingsState.compareAndSet(currentSettings, updated)) {
                break
            }
        }
        // Recorded so the preference collector ignores stored values until this one comes back.
        persistedSettings = settingsState.value
        schedulePersist(delayMillis = persistDelayMillis)
    }

    private fun schedulePersist(delayMillis: Long) {
        // Cancelling the previous job debounces saves. Setting volume to 40 and then 60 within 300
        // ms saves only 60.
        settingsSaveJob?.cancel()
        settingsSaveJob = scope.launch {
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            // Read after the delay so the newest settings are written rather than those at
            // scheduling time.
            val latestSettings = settingsState.value
            runCatching {
                ReaderPreference.saveBackgroundMusicSettings(
                    context = appContext,
                    settings = latestSettings
                )
            }.onFailure { error ->
                ReaderLogger.error(
                    TAG,
                    "Failed to persist background music settings",
                    error
                )
            }
        }
    }

    /**
     * Called after either the sound list or the settings change. Does nothing until a list has
     * arrived, or when the selection is not built-in.
     */
    private fun syncSelectedSound() {
        val sounds = cachedSounds ?: return
        val selection = settingsState.value.selection as? BackgroundMusicSelection.BuiltIn ?: return
        val currentSound = sounds.firstOrNull { it.id == selection.soundName }
        if (currentSound == null) {
            // The stored sound is no longer listed, so the selection falls back to Off, which also
            // schedules a save.
            resetSelection()
            return
        }

        if (currentSound.name == selection.soundId && currentSound.audioUrl == selection.audioUrl) {
            return
        }

        // The same sound is listed but with changed details, so selecting it again rewrites the
        // stored fields from the listed sound and schedules a save.
        selectSound(currentSound)
    }

    private companion object {
        private const val TAG = "BackgroundMusicStore"
        private const val SETTINGS_SAVE_DEBOUNCE_MILLIS = 300L
    }
}
