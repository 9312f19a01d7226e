/*
 * Plays a locally cached built-in background sound in a looping ExoPlayer and decides when it
 * plays, pauses or stops based on the stored selection, the host's start and stop, and the state
 * of a bound text-to-speech player. Settings changes, host and process lifecycle calls and TTS
 * events all set shared flags and then call updatePlayback. When needed, updatePlayback starts a
 * coroutine that fetches the sound file, loads it with startMusic and calls updatePlayback again.
 * applyPlayState combines the flags into a single play or pause decision and reports the result to
 * the store. For one TTS player, bindToTts must come before onTtsReleased; a release from any
 * other player is ignored.
 */
package com.solviria.app.reader.backgroundmusic

import android.content.Context
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.log.ReaderLogger
import com.solviria.app.reader.backgroundmusic.data.BackgroundMusicLocalRepository
import com.solviria.app.reader.backgroundmusic.model.BackgroundMusicPlaybackState
import backgroundmusic.BackgroundMusicSelection
import backgroundmusic.BackgroundSound
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.readium.navigator.media.common.MediaNavigator

internal class BackgroundMusicController(
    context: Context,
    private val store: BackgroundMusicStore,
    private val coroutineScope: CoroutineScope,
) : DefaultLifecycleObserver {
    private val appContext = context.applicationContext
    private val repository = BackgroundMusicLocalRepository(appContext)
    /**
     * Starts from the current value so updatePlayback has settings before the collector's first
     * emission; the collector and playSound overwrite it later.
     */
    private var settings = store.settingsFlow.value
    private var settingsJob: Job? = null
    private var exoPlayer: ExoPlayer? = null
    private var playingSoundName: String? = null
    /**
     * Key of the media loaded in the player; pendingMediaKey is the key being fetched, and
     * updatePlayback checks both so it never starts the same preparation twice.
     */
    private var playingMediaKey: String? = null
    private var pendingMediaKey: String? = null
    private var prepareJob: Job? = null
    private var started = false
    /**
     * forcePlay comes from an explicit playSound and plays regardless of host or TTS; autoPlay
     * plays only while the host is started and TTS is not allowing music.
     */
    private var forcePlay = false
    private var autoPlay = false
    private var ttsActive = false

    private var musicAllowedByTts = false
    private var navigatorShouldPlay = false
    private var ttsPlayer: Player? = null

    private var ttsSuppressionListener: Player.Listener? = null
    /**
     * Last audio-focus flag given to the music player, so setMusicEnabled can skip repeated
     * setAudioAttributes calls.
     */
    private var lastHandleAudioFocus: Boolean? = null
    private var ttsBindJob: Job? = null

    init {
        // Observing the process lifecycle means onStop runs when the whole app goes to the
        // background, not when one host stops.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        settingsJob = coroutineScope.launch {
            store.settingsFlow.collect { nextSettings ->
                settings = nextSettings
                // Leaving the built-in selection clears explicit play requests, so choosing a
                // sound again does not start it on its own.
                if (nextSettings.selection !is BackgroundMusicSelection.BuiltIn) {
                    forcePlay = false
                    autoPlay = false
                }
                // The focus policy depends on the selection, so a bound TTS player is updated on
                // every settings change.
                ttsPlayer?.let { applyTtsAudioFocusPolicy(it, nextSettings.selection) }
                updatePlayback()
            }
        }
    }

    fun onHostStarted() {
        started = true
        forcePlay = false
        // With no TTS player bound, flags left over from an earlier TTS session are cleared so
        // they cannot start or block music.
        if (ttsPlayer == null) {
            ttsActive = false
            navigatorShouldPlay = false
            musicAllowedByTts = false
            autoPlay = false
        }
        updatePlayback()
    }

    fun onHostStopped() {
        started = false
        forcePlay = false
        autoPlay = false
        updatePlayback()
    }

    fun markTtsActive() {
        ttsActive = true
        autoPlay = false
        setMusicEnabled(false)
    }

    /**
     * autoPlay is set only when TTS is not allowing music at that moment; for example, with
     * musicAllowedByTts false, autoPlay becomes true. Settings are read again right away so
     * updatePlayback does not wait for the collector.
     */
    fun playSound(sound: BackgroundSound) {
        forcePlay = true
        autoPlay = !musicAllowedByTts
        store.selectSound(sound)
        settings = store.settingsFlow.value
        updatePlayback()
    }

    /**
     * Playback is not updated here; it changes once the settings collector sees the store's new
     * selection.
     */
    fun resetSelection() {
        forcePlay = false
        autoPlay = false
        store.resetSelection()
    }

    fun onTtsReleased(player: Player) {
        // Identity check so a late release of a previously bound player does not unbind the
        // current one.
        if (ttsPlayer !== player) return
        ttsBindJob?.cancel()
        ttsBindJob = null
        releaseTtsListener()
        ttsPlayer = null
        navigatorShouldPlay = false
        musicAllowedByTts = false
        updatePlayback()
    }

    override fun onStop(owner: LifecycleOwner) {
        // With no built-in selection nothing is playing, so there is nothing to stop.
        if (settings.selection !is BackgroundMusicSelection.BuiltIn) return
        forcePlay = false
        autoPlay = false
        updatePlayback()
    }

    fun bindToTts(navigatorPlayback: StateFlow<MediaNavigator.Playback>, player: Player) {
        // The old listener has to be removed before ttsPlayer is replaced, because
        // releaseTtsListener removes it from whatever ttsPlayer holds.
        ttsBindJob?.cancel()
        releaseTtsListener()
        ttsPlayer = player
        ttsActive = true
        autoPlay = false
        // Read at once so musicAllowedByTts is correct before the collector below first runs.
        navigatorShouldPlay = navigatorPlayback.value.shouldPlayBackgroundMusic()
        updateMusicAllowedByTts(player)
        setMusicEnabled(false)
        applyTtsAudioFocusPolicy(player, settings.selection)
        val listener = object : Player.Listener {
            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                updateMusicAllowedByTts(player)
            }
        }
        player.addListener(listener)
        ttsSuppressionListener = listener
        ttsBindJob = coroutineScope.launch {
            // distinctUntilChanged means only changes in the derived boolean recompute the TTS
            // permission.
            navigatorPlayback
                .map { playback -> playback.shouldPlayBackgroundMusic() }
                .distinctUntilChanged()
                .collect { shouldPlay ->
                    navigatorShouldPlay = shouldPlay
                    updateMusicAllowedByTts(player)
                }
        }
        updatePlayback()
    }

    private fun updatePlayback() {
        val selection = settings.selection as? BackgroundMusicSelection.BuiltIn
        // A non-built-in selection cancels any download in progress and unloads the player.
        if (selection == null) {
            cancelPrepare()
            stopMusic()
            store.setPlaybackState(BackgroundMusicPlaybackState.IDLE)
            return
        }
        val targetKey = repository.buildCacheName(selection.soundName, selection.audioUrl)
        // Because every flag change calls this method, checking both keys keeps repeated calls
        // from restarting a download.
        if (playingMediaKey != targetKey && pendingMediaKey != targetKey) {
            prepareLocalMedia(selection, targetKey)
        }
        val player = exoPlayer ?: return
        // Focus, volume and play state are applied only after startMusic has created the player
        // and loaded an item.
        if (player.mediaItemCount == 0) return

        // Music takes audio focus only when it plays on its own, not when it plays alongside TTS.
        setMusicEnabled(started && autoPlay && !musicAllowedByTts)
        // Maps the 0–100 volume to a gain: 40 gives 0.4f, and 150 is clamped to 100, giving 1.0f.
        player.setVolume(settings.volume.coerceIn(0, 100) / 100f)
        applyPlayState(player)
    }

    private fun prepareLocalMedia(selection: BackgroundMusicSelection.BuiltIn, mediaKey: String) {
        cancelPrepare()
        // A newer version of the same sound downloads while the old one keeps playing; a different
        // sound is stopped at once.
        if (playingSoundName != null && playingSoundName != selection.soundName) {
            stopMusic()
        }
        pendingMediaKey = mediaKey
        store.setPlaybackState(BackgroundMusicPlaybackState.PREPARING)

        prepareJob = coroutineScope.launch {
            // Looked up before the download so it can still serve as a fallback if the download
            // fails.
            val cachedFile = repository.findPreviousVersion(selection.soundName, mediaKey)
            val downloadResult = repository.getOrDownload(selection.soundName, selection.audioUrl)
            // A cancel or a newer preparation has replaced pendingMediaKey, so this result is
            // dropped.
            if (pendingMediaKey != mediaKey) return@launch
            pendingMediaKey = null
            prepareJob = null
            // The selection may have changed during the download, so the key is checked again
            // against the current settings.
            val current = settings.selection as? BackgroundMusicSelection.BuiltIn ?: return@launch
            if (repository.buildCacheName(current.soundName, current.audioUrl) != mediaKey) return@launch

            downloadResult.onSuccess { file ->
                startMusic(current, mediaKey, file.absolutePath)
                // playingMediaKey now equals the target, so this call applies focus, volume and
                // play state without preparing again.
                updatePlayback()
                // Older cached versions are deleted only after the new file has been loaded.
                repository.deleteOldVersions(current.soundName, mediaKey)
            }.onFailure { error ->
                ReaderLogger.error("BackgroundMusicController", "Background sound download failed", error)
                // Fall back to the previously cached file when nothing of this sound is playing yet
                if (playingSoundName != current.soundName) {
                    cachedFile?.let { file ->
                        startMusic(current, "previous_${file.name}", file.absolutePath)
                        // Playback settings are applied here directly instead of through
                        // updatePlayback.
                        exoPlayer?.let { player ->
                            setMusicEnabled(started && autoPlay && !musicAllowedByTts)
                            player.setVolume(settings.volume.coerceIn(0, 100) / 100f)
                            applyPlayState(player)
                        }
                    }
                }
                // ERROR is reported even when the fallback started; later player callbacks can
                // replace it.
                store.setPlaybackState(BackgroundMusicPlaybackState.ERROR)
            }
        }
    }

    private fun startMusic(
        selection: BackgroundMusicSelection.BuiltIn,
        mediaKey: String,
        localPath: String,
    ) {
        val player = getOrCreatePlayer()
        playingSoundName = selection.soundName
        playingMediaKey = mediaKey
        // Stopping and clearing first leaves exactly one item in the player, so REPEAT_MODE_ONE
        // loops that sound.
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(
            MediaItem.Builder()
                .setMediaId(selection.soundName)
                .setUri(Uri.fromFile(File(localPath)))
                .build(),
        )
        player.prepare()
    }

    private fun stopMusic() {
        exoPlayer?.apply {
            stop()
            clearMediaItems()
        }
        playingSoundName = null
        playingMediaKey = null
    }

    private fun getOrCreatePlayer(): ExoPlayer {
        exoPlayer?.let { return it }
        // The player takes audio focus only when TTS is not active; lastHandleAudioFocus records
        // this so setMusicEnabled's check starts out correct.
        val player = ExoPlayer.Builder(appContext)
            .setAudioAttributes(musicAttributes, !ttsActive)
            .setHandleAudioBecomingNoisy(true)
            .build()
        lastHandleAudioFocus = !ttsActive
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val state = when (playbackState) {
                    Player.STATE_BUFFERING -> BackgroundMusicPlaybackState.PREPARING
                    // READY alone does not mean sound is playing, so isPlaying picks between
                    // PLAYING and PAUSED.
                    Player.STATE_READY -> {
                        if (player.isPlaying) BackgroundMusicPlaybackState.PLAYING
                        else BackgroundMusicPlaybackState.PAUSED
                    }
                    else -> BackgroundMusicPlaybackState.IDLE
                }
                store.setPlaybackState(state)
            }

            override fun onPlayerError(error: PlaybackException) {
                ReaderLogger.error("BackgroundMusicController", "Background sound playback failed", error)
                store.setPlaybackState(BackgroundMusicPlaybackState.ERROR)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val state = when {
                    isPlaying -> BackgroundMusicPlaybackState.PLAYING
                    // When playback stops after the selection has left built-in, IDLE is reported
                    // instead of PAUSED.
                    settings.selection !is BackgroundMusicSelection.BuiltIn ->
                        BackgroundMusicPlaybackState.IDLE
                    else -> BackgroundMusicPlaybackState.PAUSED
                }
                store.setPlaybackState(state)
            }
        })
        exoPlayer = player
        return player
    }

    private fun setMusicEnabled(enabled: Boolean) {
        val player = exoPlayer ?: return
        if (lastHandleAudioFocus == enabled) return
        player.setAudioAttributes(musicAttributes, enabled)
        lastHandleAudioFocus = enabled
    }

    /**
     * The pending key is saved before it is cleared so its partial download can be deleted.
     */
    private fun cancelPrepare() {
        val activeTask = prepareJob
        val activeMediaKey = pendingMediaKey
        activeTask?.cancel()
        prepareJob = null
        pendingMediaKey = null
        activeMediaKey?.let(repository::deleteDownload)
    }

    private fun updateMusicAllowedByTts(player: Player) {
        if (ttsPlayer !== player) return
        // Music is allowed only when the navigator wants to play and the TTS player reports no
        // suppression reason.
        val musicAllowed = navigatorShouldPlay && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE
        musicAllowedByTts = musicAllowed
        // Once TTS allows music, autoPlay is dropped, so music follows the TTS state from then on.
        if (musicAllowed) {
            autoPlay = false
        }
        updatePlayback()
    }

    private fun applyPlayState(player: ExoPlayer) {
        val autoMusicAllowed = started && autoPlay && !musicAllowedByTts
        // For example, when forcePlay is true the player plays even while the host is stopped;
        // when ttsActive and musicAllowedByTts are both true it plays alongside speech.
        val shouldPlay = forcePlay || autoMusicAllowed || (ttsActive && musicAllowedByTts)
        if (shouldPlay) {
            player.play()
            return
        }
        player.pause()
        // The paused state is PAUSED while TTS is active and WAITING_FOR_TTS otherwise.
        store.setPlaybackState(
            if (ttsActive) BackgroundMusicPlaybackState.PAUSED
            else BackgroundMusicPlaybackState.WAITING_FOR_TTS,
        )
    }

    private fun releaseTtsListener() {
        val player = ttsPlayer
        val listener = ttsSuppressionListener
        if (player != null && listener != null) {
            player.removeListener(listener)
        }
        ttsSuppressionListener = null
    }

    /**
     * Ends an explicit playSound request; after this, only autoPlay or TTS permission can keep the
     * music playing.
     */
    fun clearForcePlay() {
        forcePlay = false
        updatePlayback()
    }

    companion object {
        private val speechAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        private val musicAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        /**
         * False when reading is paused, has ended or has failed.
         */
        private fun MediaNavigator.Playback.shouldPlayBackgroundMusic(): Boolean =
            playWhenReady && state !is MediaNavigator.State.Ended && state !is MediaNavigator.State.Failure

        fun applyTtsAudioFocusPolicy(
            ttsPlayer: Player,
            selection: BackgroundMusicSelection,
        ) {
            // With an External selection the TTS player does not handle audio focus, so its speech
            // does not interrupt other audio.
            val handleAudioFocus = selection !is BackgroundMusicSelection.External
            ReaderLogger.debug(
                "BackgroundMusicController",
                "applyTtsAudioFocusPolicy selection=$selection, handleAudioFocus=$handleAudioFocus",
            )
            ttsPlayer.setAudioAttributes(speechAttributes, handleAudioFocus)
        }
    }
}
