package com.solviria.app.reader.tts

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import feature.emotion.EmotionEnhancementState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import app.playback.state.PlaybackState
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService

class TtsViewModel(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, TtsEngineError, AndroidTtsEngine.Voice>,
    private val offlineNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>,
    private val mediaService: MediaServiceFacade,
    private val preferencesStore: PreferencesEditor<AndroidTtsPreferences>,
    private val locatorFlow: StateFlow<Locator>,
    private val progressFlow: StateFlow<EmotionEnhancementState>,
    private val bookId2: String,
    private val bookFilePath: String,
    private val locatorSource: LocatorSource,
) : TtsNavigator.Listener, TtsMenuStateListener {

    private val busyState = MutableStateFlow(false)
    private val loopModeState = MutableStateFlow(TtsLoopPlaybackMode.OFF)
    private val loopModeFlow = loopModeState.asStateFlow()
    private var isPlayPending = false
    private var autoPlayPending = false
    private var sessionGeneration = 0L
    private var loopRestarting = false
    private var chunkPlaybackState: ChapterTarget? = null
    private var activePlayback: TtsLoopPlaybackBounds? = null

    private var voicePlanState = MutableStateFlow<PlaybackState>(PlaybackState.StoppedState)

    private val visibleVoicesFlow: Flow<List<VoiceItem>> = mediaService.visibleVoices

    private val selectedVoice = MutableStateFlow<VoiceItem?>(null)
    private val selectedVoiceFlow = selectedVoice.asStateFlow()

    private val previewState = MutableStateFlow<PendingSync?>(null)

    private val eventChannel = Channel<Event>(Channel.BUFFERED)

    private val locatorChannel = Channel<Locator>(Channel.CONFLATED)
    private val locatorEvents = locatorChannel.receiveAsFlow()

    private val currentLocatorState = MutableStateFlow<Locator?>(null)

    private val preparedLocator = MutableStateFlow<Locator?>(null)
    private val preparedLocatorFlow = preparedLocator.asStateFlow()

    private var lastUpdateTime = 0L

    private val playbackPositionState = MutableStateFlow(0L)

    private var timedLocator: Pair<Locator, Long>? = null
    private var lastTimestamp = 0L

    private var multiRoleSelectionJob: Job? = null
    private var loadJob: Job? = null
    private var playbackJob: Job? = null
    private var startGeneration = 0L
    private var active = false

    data class MultiRoleEnableContext(val language: String, val position: String)

    private fun onChunkPlaybackStateChanged(state: PlaybackState) {
        voicePlanState.value = state
        if (state == PlaybackState.PlayingState && isPlayPending) {
            isPlayPending = false
        }
        if (state == PlaybackState.PlayingState && autoPlayPending) {
            autoPlayPending = false
        }
        if (state == PlaybackState.CompletedState && !resumeAfterLoopPolicyChange("chunk_completed")) {
            if (busyState.value) {
                resetPendingResume(true)
            }
            handleLoopPlaybackCompletion("chunk_completed")
        }
        ReaderLogger.debug("TtsViewModel", "chunk playback state=$state")
    }

    private fun startObservingMultiRoleSelection(bookId: String) {
        multiRoleSelectionJob?.cancel()
        previewState.value = null
        multiRoleSelectionJob = scope.launch {
            observeMultiRoleSelection(bookId)
        }
    }

    private fun emitNoReadableContent() {
        eventChannel.trySend(Event.OnNoReadableContent)
    }

    /**
     * Starts TTS playback at the given locator. Returns true only once a session was opened or
     * handed to the chunk controller; every false return leaves voicePlanState at StoppedState or
     * sends an error or no-readable-content event.
     */
    private suspend fun startPlaybackAt(locator: Locator, autoPlay: Boolean): Boolean {
        val mode = resolvePlaybackMode()
        if (mode == TtsPlaybackMode.OFFLINE) {
            val blocked = checkOfflinePlayback()
            if (blocked != null) {
                ReaderLogger.warn("TtsViewModel", "Offline playback blocked: " + blocked.message)
                preparedLocator.value = null
                voicePlanState.value = PlaybackState.StoppedState
                eventChannel.trySend(Event.OnError(TtsError.OfflineTtsError(blocked)))
                return false
            }
        }
        active = false
        commitSelectedVoice()
        // Each start takes a new generation, so a started callback left over from an earlier start
        // can be told apart from this one inside updatePlayStateOnStart.
        val generation = ++startGeneration
        mediaService.setOnPlaybackStarted { updatePlayStateOnStart(generation) }
        // Published before the wait below so observers see the pending position while loading;
        // every exit path of the navigator branch clears it again in the finally block.
        preparedLocator.value = locator
        // Waits for any running load to finish, so the loop bounds and navigator state it sets up
        // are in place before they are checked.
        loadJob?.join()
        // With a loop mode on, playback needs bounds; they are rebuilt from this locator and
        // checked again after the restart job ends, since the restart may fail to produce them.
        if (loopModeState.value != TtsLoopPlaybackMode.OFF && activePlayback == null) {
            restartLoopPlaybackAt(locator, "playback_start")?.join()
            if (loopModeState.value != TtsLoopPlaybackMode.OFF && activePlayback == null) {
                ReaderLogger.warn("TtsViewModel", "startPlaybackAt: loop bounds unavailable, postpone playback")
                preparedLocator.value = null
                voicePlanState.value = PlaybackState.StoppedState
                eventChannel.trySend(Event.OnNoReadableContent)
                return false
            }
        }
        val json = locator.toJSON()
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_REBUILD startPlaybackAt autoPlay=$autoPlay playbackMode=$mode locator=$json"
        )
        // The remote chunk mode bypasses the navigator factories and reports success right after
        // handing the locator to the controller.
        if (mode == TtsPlaybackMode.REMOTE_CHUNK) {
            val controller = chunkControllerValue()
            controller.open(locator, autoPlay)
            return true
        }
        val navigator = try {
            // Creation is wrapped in a lambda so the offline branch can run it inside the
            // coordinator, while other modes call it directly; a failed factory result becomes
            // null rather than an exception.
            val createAndOpen: suspend () -> TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, *, AndroidTtsEngine.Voice>? = {
                if (mode == TtsPlaybackMode.OFFLINE) {
                    offlineNavigatorFactory.createNavigator(this, locator, preferencesStore.preferences.value).getOrNull()
                } else {
                    remoteNavigatorFactory.createNavigator(this, locator, preferencesStore.preferences.value).getOrNull()
                }
            }
            if (mode == TtsPlaybackMode.OFFLINE) {
                // Offline sessions are opened through the download coordinator so model updates can block them.
                val coordinator = OfflineTtsDownloadCoordinator.getInstance(BaseApp.getInstance())
                coordinator.openOfflineSession(createAndOpen)
            } else {
                createAndOpen()
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            ReaderLogger.error("TtsViewModel", "open session exception:" + err.message)
            // This exact message marks an offline model update in progress; it is reported as its
            // own offline error type so it is not shown as a generic open failure.
            val error = if (mode == TtsPlaybackMode.OFFLINE && err.message == "Offline model update is in progress") {
                TtsError.OfflineTtsError(OfflineTtsException.ModelUpdateInProgress(err))
            } else {
                TtsError.SessionOpenError(err)
            }
            eventChannel.trySend(Event.OnError(error))
            playbackJob = null
            voicePlanState.value = PlaybackState.StoppedState
            return false
        } finally {
            preparedLocator.value = null
        }
        // A null navigator means the factory returned a failure result; no error event is sent for
        // this case, only the state is reset.
        if (navigator == null) {
            voicePlanState.value = PlaybackState.StoppedState
            playbackJob = null
            return false
        }
        // Current preferences are submitted before playing, so the new session does not start with
        // stale speed or voice settings.
        val preferences = preferencesStore.preferences.value
        navigator.submitPreferences(preferences)
        val speed = preferences.h()
        ReaderLogger.debug("TtsViewModel", "sync preferences before playback: mode=$mode, speed=$speed")
        val isInValneTroFlow = ServiceLocator.get(ValneTroService::class.java).isInValneTroFlow.value
        ReaderLogger.debug("TtsViewModel", "start play autoPlay=$autoPlay isInValneTroFlow=$isInValneTroFlow")
        // Playback starts right away only when autoPlay is asked for and the voice clone flow is
        // not active; otherwise the other navigator call is used.
        if (autoPlay && !isInValneTroFlow) {
            navigator.e()
        } else {
            navigator.z()
        }
        ReaderLogger.debug("TtsViewModel", "played")
        return true
    }

    private fun getChunkContentSource(): ChapterTarget? = chunkPlaybackState
}
