package com.solviria.app.reader.tts

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import com.solviria.app.reader.tts.chunk.RestoredChapterStopState
import com.solviria.app.reader.tts.TargetChapter
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.RemoteTtsException
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import eventbus.FlowEventBus
import events.AppEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import logging.AppLog
import mediasession.SessionMetadata
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import playstate.TtsPlayState
import ttsstate.TtsEvent
import ttsstate.TtsPanelState
import java.util.Locale

@OptIn(ExperimentalReadiumApi::class, ExperimentalCoroutinesApi::class)
class TtsViewModel :
    TtsNavigator.Listener,
    TtsMenuStateListener {

    private var targetChapter: TargetChapter? = null
    private var restoredLocator: Locator? = null
    private var loopPlaybackBounds: TtsLoopPlaybackBounds? = null
    private var hasPendingStart = false
    private var loopStateRestored = false
    private var locatorJob: Job? = null
    private var hasStartedPlayback = false
    private var observersStarted = false
    private var isClosing = false
    private var voiceJob: Job? = null
    private var lastLocator: Locator? = null
    private var lastUpdateTime = 0L
    private var timerJob: Job? = null
    private val scope: CoroutineScope
    private val publication: Publication
    private val publicationId: String
    private val androidNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>
    private val remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsException, AndroidTtsEngine.Voice>
    private val offlineNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>
    private val mediaServiceFacade: MediaServiceFacade
    private val preferencesEditor: PreferencesEditor<AndroidTtsPreferences>
    private val locatorFlow: StateFlow<Locator>
    private val bookId: String?
    private val bookFilePath: String
    private val isPdf: Boolean
    private val autoStart: Boolean
    private val locatorSource: LocatorSource
    private val ttsLocale: StateFlow<Locale>
    private val timerManager: TimerManager
    private val _stopAfterChapter: MutableStateFlow<Boolean>
    private val ttsSource: String
    private val _loopPlaybackMode: MutableStateFlow<TtsLoopPlaybackMode>
    private val loopPlaybackMode: StateFlow<TtsLoopPlaybackMode>
    private val chunkControllerLazy: Lazy<ChunkTtsController>
    private val _ttsEvent: MutableStateFlow<TtsEvent>
    private val _voicePanelVisible: MutableStateFlow<Boolean>
    private lateinit var _voiceItems: MutableStateFlow<List<VoiceItem>>
    private val panelState: StateFlow<TtsPanelState>
    private val _filteredVoiceItems: MutableStateFlow<List<VoiceItem>>
    private val sessionMetadata: StateFlow<SessionMetadata>
    private val isServiceActive: StateFlow<Boolean>
    private val defaultLocaleLazy: Lazy<Locale>
    private val _playbackLocator: MutableStateFlow<Locator>
    private val playbackLocator: StateFlow<Locator>

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    /**
     * Idempotent: repeated calls return early, so collectors and the chunk controller attach are
     * set up at most once per instance.
     */
    private fun startObservers() {
        if (observersStarted) {
            return
        }
        observersStarted = true
        observeLegacyStopAfterChapter()
        observeLoopPlaybackBoundary()
        val attachedChunkSession = chunkControllerValue().isSessionAttached()
        // Loop bounds are taken from the chunk controller only when a chunk session is still
        // attached; otherwise there is nothing live to resume and the saved mode is restored
        // instead.
        val restoredLoopBounds = if (attachedChunkSession) {
            chunkControllerValue().takeLoopBounds()
        } else {
            null
        }
        val restoredState: RestoredChapterStopState =
            ChunkNavigationUtils.restoreStopState(attachedChunkSession, chunkControllerValue().pendingStopState())
        targetChapter = restoredState.targetChapter
        restoredLocator = restoredState.locator
        _stopAfterChapter.value = restoredState.stopAfterChapter
        // Restored state is applied in priority order: a pending stop-after-chapter wins over
        // restored loop bounds, and persisted loop mode is read only when neither was restored.
        if (restoredState.stopAfterChapter) {
            applyStopAfterChapter()
            chunkControllerValue().attach()
        } else if (restoredLoopBounds != null) {
            // Marks loop state as restored so the saved mode is not applied again over the bounds
            // taken from the attached session.
            loopStateRestored = true
            _loopPlaybackMode.value = restoredLoopBounds.mode
            loopPlaybackBounds = restoredLoopBounds
            chunkControllerValue().attach()
        } else {
            // Attaching happens before restoreLoopPlaybackMode here, while the two branches above
            // set their state first and attach afterwards.
            chunkControllerValue().attach()
            restoreLoopPlaybackMode()
        }
        AppLog.debug(
            "TtsViewModel",
            "startObservers attachedChunkSession=$attachedChunkSession, bookFilePath=$bookFilePath, publication=${publication.metadata.title}" +
                ", currentSession=${mediaServiceFacade.session.value?.publication?.metadata?.title}",
        )

        sessionMetadata
            .onEach { metadata -> mediaServiceFacade.updateSessionMetadata(metadata) }
            .launchIn(scope)

        isServiceActive
            .onEach { active ->
                mediaServiceFacade.setServiceActive(active)
                TtsServiceState.setServiceActive(active)
            }
            .launchIn(scope)

        scope.launch {
            // drop(1) skips the value the state flow replays on collection, so onLocaleChanged
            // runs only for real changes after observers start.
            getLocaleFlow().drop(1).collect { locale -> onLocaleChanged(locale) }
        }

        scope.launch {
            getPlayState().collect { state -> onPlayStateChanged(state) }
        }

        // flatMapLatest switches to the new session's playback flow and cancels the old one; a
        // missing session or navigator maps to null so the state still updates.
        mediaServiceFacade.session
            .flatMapLatest { session -> session?.navigator?.playback ?: flowOf(null) }
            .onEach { playback ->
                val previousState = _ttsPlayState.value
                // Without a session the state falls back to Ended only when playback has finished.
                _ttsPlayState.value = when {
                    // Branch order matters: Buffering wins over everything, and Ready counts as
                    // Playing only with playWhenReady set; any other non-null playback is treated
                    // as Paused.
                    playback?.state is MediaNavigator.State.Buffering -> TtsPlayState.Loading
                    playback != null && playback.playWhenReady && playback.state is MediaNavigator.State.Ready -> TtsPlayState.Playing
                    playback?.state is MediaNavigator.State.Ended -> TtsPlayState.Ended
                    playback != null -> TtsPlayState.Paused
                    // With no playback, a finished run shows Ended rather than Idle so the UI
                    // keeps the completed state after the session goes away.
                    playbackFinished -> TtsPlayState.Ended
                    else -> TtsPlayState.Idle
                }
                if (previousState != _ttsPlayState.value) {
                    AppLog.debug("TtsViewModel", "_ttsPlayStateChange when session state:${_ttsPlayState.value}")
                }
                when (val state = playback?.state) {
                    null, is MediaNavigator.State.Ready -> Unit
                    is MediaNavigator.State.Ended -> {
                        // Both guards keep a repeated Ended emission, or one that arrives while
                        // playback is blocked, from running the stop path twice.
                        if (!isPlaybackBlocked("media_ended") && !hasEndedReason("media_ended")) {
                            // Playback is marked as started before stopping with isEnded, so the
                            // stop is handled as a real end of playback.
                            setPlaybackStarted(true)
                            stopPlayback(isEnded = true)
                            AppLog.debug("TtsViewModel", "ended stop")
                        }
                    }
                    is MediaNavigator.State.Failure -> {
                        (state as? TtsNavigator.State.Failure)?.let { handlePlaybackError(it.error) }
                        // Failure always stops playback; the error is reported first only when it
                        // is a TTS navigator failure, other failures stop silently.
                        stopPlayback()
                        AppLog.debug("TtsViewModel", "failure stop")
                    }
                    is MediaNavigator.State.Buffering -> Unit
                }
            }
            .launchIn(scope)

        preferencesEditor.preferences
            .onEach { preferences ->
                AppLog.debug("TtsViewModel", "preference change: android:$navigator")
                // The navigator may not exist yet, so preferences are only pushed when it does;
                // the chunk controller gets the speed on every emission.
                navigator?.submitPreferences(preferences)
                AppLog.debug("TtsViewModel", "preference change update chunk speed:${preferences.speed}")
                chunkControllerValue().setSpeed(preferences.speed)
            }
            .launchIn(scope)

        scope.launch {
            combine(remoteVoices, selectedLocale) { voices, locale -> voices to locale }
                .collect { (voices, locale) -> onVoicesChanged(voices, locale) }
        }

        scope.launch {
            // The voice list is rebuilt whenever any of the four inputs changes, so the
            // current-voice mark and locale filtering stay in step.
            combine(getAllVoices(), offlineVoices, selectedLocale, getCurrentVoice()) { allVoices, offline, locale, current ->
                buildVoiceItems(allVoices, offline, locale, current)
            }.collect { items -> _voiceItems.value = items }
        }

        scope.launch {
            FlowEventBus.of(AppEvent::class.java).events.collect { event -> onAppEvent(event) }
        }

        scope.launch {
            combine(getMediaState(), getOfflineVoiceAvailable(), selectedLocale) { mediaState, offlineAvailable, locale ->
                Triple(mediaState, offlineAvailable, locale)
            }.collect { (mediaState, offlineAvailable, locale) -> updateMenuState(mediaState, offlineAvailable, locale) }
        }

        // Multi-role setup needs a book id; the language falls back to the default locale when the
        // publication declares none.
        bookId?.let { currentBookId ->
            val language = getPublicationLocale()?.language ?: getDefaultLocale().language
            scope.launch {
                multiRoleVoicePanelUseCase.load(MultiRoleVoicePanelUseCase.LoadRequest(currentBookId, language))
            }
            // PDFs still load the multi-role panel data but do not observe role selection.
            if (isPdf) {
                AppLog.info("TtsViewModel", "skip multi-role selection observation for PDF bookId=$currentBookId")
            } else {
                observeMultiRoleSelection(currentBookId)
            }
        }
    }
}
