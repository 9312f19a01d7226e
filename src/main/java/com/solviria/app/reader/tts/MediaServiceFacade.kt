/*
 * Binds to MediaService and mirrors its current session into read-only StateFlows, from which play
 * state, progress and the role selection are exposed. Commands that open or release a session pass
 * through one CoroutineQueue, so a close submitted after an open runs after it. Listening time is
 * tracked alongside playback: a listener on the session's playback starts the timer, a one-minute
 * ticker checks for the review prompt, and pause or close ends the run and reports a bucketed
 * duration. Playback controls do nothing until openSession or bindIfStarted has put a session into
 * sessionState.
 */
package com.solviria.app.reader.tts

import android.app.Application
import app.event.ResultEvent
import app.log.ReaderLogger
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.offline.OfflineTtsEngine
import com.solviria.app.reader.utils.CoroutineQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import calvevia.MultiRoleSelection
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import mediasession.SessionMetadata
import java.util.concurrent.ConcurrentHashMap

/**
 * Facade over [MediaService].
 *
 * Exposes read-only [StateFlow]s for session and selection state, plus methods to
 * open/close the session and control playback. Owns a [TtsPlaybackProgressManager]
 * for the playback progress.
 *
 * @param application Required to bind/unbind MediaService.
 */
class MediaServiceFacade(
    private val application: Application
) {
    companion object {
    }

    /**
     * Set by openSession or bindIfStarted and cleared by releaseSessionInQueue; the non-null
     * assertions in openSession depend on bind having just returned.
     */
    private var mediaBinder: MediaService.Binder? = null
    /**
     * Collector that copies the binder's session flow into sessionState; it is cancelled before
     * rebinding and joined before release so that no stale collector writes a session afterwards.
     */
    private var sessionJob: Job? = null

    /** Id of the book that owns the active session. Null when no session. */
    var activeBookId: String? = null
        /**
         * Written only by openSession, rebindActiveBookId and releaseSessionInQueue.
         */
        private set

    /** Non-null only when a session was opened against an offline TTS engine. */
    private var offlineSessionId: String? = null

    // Playback tracking variables
    private var playStartTime: Long = 0L // Playback start time (milliseconds)
    /**
     * Ensures the review prompt is marked at most once per playback run; setStartPlayTime and
     * sendPauseListeningEvent reset it.
     */
    private var reviewPromptMarked = false
    private var playbackListenerJob: Job? = null
    /**
     * One-minute ticker started by setStartPlayTime and cancelled on pause or on a restart.
     */
    private var positionSaveJob: Job? = null
    
    /**
     * Collectors, timers and preference writes launched here run on the main dispatcher.
     */
    private val scope: CoroutineScope = MainScope()
    private val commandQueue = CoroutineQueue()

    // Session
    private val sessionState = MutableStateFlow<MediaService.Session?>(null)
    val session: StateFlow<MediaService.Session?> = sessionState.asStateFlow()

    /**
     * In-memory cache of loop modes per session key, filled lazily from preferences and eagerly by
     * updateLoopPlaybackMode.
     */
    private val loopPlaybackModes = ConcurrentHashMap<String, TtsLoopPlaybackMode>()

    // Role selection
    private val selectionState = MutableStateFlow<MultiRoleSelection>(MultiRoleSelection.None)
    val selection: StateFlow<MultiRoleSelection> = selectionState.asStateFlow()

    // Enabled flag
    private val enabledState = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = enabledState.asStateFlow()

    /**
     * Null means the following state is unknown; initialize resets it to null for each new
     * publication.
     */
    private val followingState = MutableStateFlow<Boolean?>(null)
    val following: StateFlow<Boolean?> = followingState.asStateFlow()

    // What the media session shows, and whether read-aloud keeps the service active
    private val sessionMetadataState = MutableStateFlow<SessionMetadata?>(null)
    val sessionMetadata: StateFlow<SessionMetadata?> = sessionMetadataState.asStateFlow()
    private val serviceActiveState = MutableStateFlow(false)
    val serviceActive: StateFlow<Boolean> = serviceActiveState.asStateFlow()

    fun updateSessionMetadata(metadata: SessionMetadata) { sessionMetadataState.value = metadata }

    fun setServiceActive(active: Boolean) { serviceActiveState.value = active }

    // Called once per playback run, when it starts playing.
    private var onPlaybackStarted: (() -> Unit)? = null

    /**
     * The callback fires from togglePlayPause or the playback listener, once when a run starts.
     */
    fun setOnPlaybackStarted(callback: (() -> Unit)?) { onPlaybackStarted = callback }

    /** Runs [block] on the command queue, in order with the other session commands. */
    fun submit(block: suspend () -> Unit) = commandQueue.enqueue(block)

    // Progress
    private val progressManager by lazy { TtsPlaybackProgressManager(scope, session) }

    /**
     * Because this initializer reads progressManager, the lazy manager is created during
     * construction, using the scope and session declared above it.
     */
    val progress = progressManager.ttsPlaybackProgressDataFlow
    val playbackRate = progressManager.currentSpeedFlow

    init {
        // setupPlaybackListener reads session and scope, so this block must stay below their
        // declarations.
        setupPlaybackListener()
    }

    /**
     * flatMapLatest switches to each new navigator's playback flow and emits false while there is
     * no session.
     */
    val playWhenReady =
        session.flatMapLatest { session ->
            val navigator = session?.navigator

            navigator?.playback
                ?.map { it.playWhenReady }
                ?: MutableStateFlow(false)
        }

    /**
     * True only when playback is wanted and the navigator is Ready, so playWhenReady during
     * Buffering yields false.
     */
    val isPlaying =
        session.flatMapLatest { session ->
            val navigator = session?.navigator

            navigator?.playback
                ?.map { playbackState ->
                    playbackState.playWhenReady &&
                        playbackState.state is MediaNavigator.State.Ready
                }
                ?: MutableStateFlow(false)
        }

    // Session lifecycle
    /**
     * Starts and binds [MediaService], then opens a session for [navigator] and
     * [publication]. Runs on the command queue.
     */
    suspend fun <N> openSession(
        sessionId: String,
        navigator: N,
        publication: Publication,
        nativeChapterCount: Int? = null,
        bookId: String? = null,
        isOfflineTts: Boolean = false
    ) where N : MediaNavigator<*, *, *>, N : Media3Adapter {
        ReaderLogger.debug("MediaServiceFacade", "start openSession")
        // The whole open runs as one queued command, and the caller suspends until it finishes or
        // throws.
        commandQueue.enqueueAndAwait {
            // Opening waits until the background music settings have been restored.
            ReaderRepository.backgroundMusicStore.value.awaitSettingsRestored()

            ReaderLogger.debug("MediaServiceFacade", "before mediaService start")
            // Start the media service first to ensure it's running before binding
            MediaService.startService(application)
            ReaderLogger.debug("MediaServiceFacade", "after mediaService start")
            try {
                ReaderLogger.debug("MediaServiceFacade", "before mediaService bind")
                mediaBinder = MediaService.bind(application)
            } catch (e: Exception) {
                ReaderLogger.debug("MediaServiceFacade", "bind exception e:" + e.message)
                MediaService.stopService(application)
                throw e
            }
            
            // The collector is launched before open so that the session which open creates reaches
            // sessionState.
            sessionJob = mediaBinder!!.session()
                .onEach { session ->
                    ReaderLogger.debug("MediaServiceFacade", "sessionMutable,value set")
                    sessionState.value = session
                }
                .launchIn(scope)
            
            mediaBinder!!.open(navigator, publication, sessionId, nativeChapterCount)
            this.activeBookId = bookId
            // Only offline TTS sessions record their id; stopOfflineSessionAndAwaitRelease
            // compares against it.
            offlineSessionId = if (isOfflineTts) sessionId else null
        }
    }

    // Playback controls
    fun pausePlayback() {
        // These locals exist only for the log line below.
        val session = session.value
        val sessionId = session?.mediaSession?.id
        val publicationTitle = session?.publication?.metadata?.title
        val playWhenReady = session?.navigator?.playback?.value?.playWhenReady
        ReaderLogger.debug("MediaServiceFacade", "pause sessionId=$sessionId, publication=$publicationTitle, playWhenReady=$playWhenReady")
        (this.session.value?.navigator as? TextAwareMediaNavigator<*, *, *>)?.apply {
            if (playback.value.playWhenReady) {
                this.pause()
                sendPauseListeningEvent()
            }
        }
    }

    /**
     * Wraps a plain function so that it runs in order with the queued session commands.
     */
    fun postToQueue(function: () -> Unit) {
        commandQueue.enqueue { function.invoke() }
    }

    /**
     * Replaces `activeBookId` with [newBookId] if it still points at
     * [expectedBookId]; otherwise leaves it unchanged.
     */
    fun rebindActiveBookId(expectedBookId: String, newBookId: String) {
        // Example: with activeBookId "a", expected "a" and new "b", the result is "b"; when the
        // result equals the current id, nothing is logged or assigned.
        val updated = resolveActiveBookId(activeBookId, expectedBookId, newBookId)
        if (updated == activeBookId) return
        ReaderLogger.debug("MediaServiceFacade", "rebindActiveBookId: $activeBookId -> $updated")
        activeBookId = updated
    }

    internal suspend fun restoreLoopPlaybackMode(sessionKey: String): TtsLoopPlaybackMode {
        // A cache hit returns without reading preferences.
        loopPlaybackModes[sessionKey]?.let { return it }

        val storedMode = ReaderPreference.getBookLoopPlaybackMode(sessionKey)
        // If another caller cached a mode between the read and this put, that mode wins and is
        // returned, so a mode set by updateLoopPlaybackMode is not overwritten by the stored one.
        return loopPlaybackModes.putIfAbsent(sessionKey, storedMode) ?: storedMode
    }

    fun sendPauseListeningEvent() {
        // A zero playStartTime means no run is being timed, so repeated pauses do not count the
        // same run twice.
        if (playStartTime > 0) {
            ReaderLogger.debug("MediaServiceFacade", "sendPauseListeningEvent")
            // The ticker is stopped first so that it cannot check against a start time that is
            // about to be reset.
            positionSaveJob?.cancel()
            markReviewRatingPromptPendingIfNeeded(durationMs = System.currentTimeMillis() - playStartTime)
            playStartTime = 0L
            reviewPromptMarked = false
        }
    }

    /**
     * Marks the review rating prompt as pending once per playback run, after at
     * least ten minutes of listening.
     */
    private fun markReviewRatingPromptPendingIfNeeded(durationMs: Long) {
        // The start time is captured because the caller resets playStartTime right after this
        // returns, before the launched coroutine runs.
        val sessionStartTime = playStartTime
        // 600_000 ms is ten minutes: the ticker's ninth check at about nine minutes fails, and the
        // tenth marks the prompt.
        if (sessionStartTime > 0 && durationMs >= 600_000L && !reviewPromptMarked) {
            reviewPromptMarked = true
            scope.launch {
                // A prompt that is already pending is left as it is rather than overwritten with
                // this run's numbers.
                if (!ReaderPreference.isReviewRatingPromptPending()) {
                    ReaderPreference.markReviewRatingPromptPending(sessionStartTime, durationMs)
                }
            }
        }
    }
    
    fun setStartPlayTime() {
        ReaderLogger.debug("MediaServiceFacade", "setStartPlayTime")
        playStartTime = System.currentTimeMillis()
        reviewPromptMarked = false
        // Cancelling the previous ticker keeps a single ticker per run.
        positionSaveJob?.cancel()
        positionSaveJob = scope.launch {
            while (isActive) {
                // The first check comes one minute after the start and repeats each minute until
                // the ticker is cancelled.
                delay(1 * 60 * 1000)
                ReaderLogger.debug("MediaServiceFacade", "save time")
                val durationMs = System.currentTimeMillis() - playStartTime
                markReviewRatingPromptPendingIfNeeded(durationMs = durationMs)
            }
        }
    }

    /**
     * Closes the session and resets the progress manager.
     */
    fun stop() {
        val session = session.value
        val sessionId = session?.mediaSession?.id
        val publicationTitle = session?.publication?.metadata?.title
        ReaderLogger.debug("MediaServiceFacade", "stop sessionId=$sessionId, publication=$publicationTitle")
        // closeSession only queues the release, so the progress state here is cleared before the
        // session is actually released.
        closeSession()
        progressManager.clearPlaybackState()
    }

    /**
     * Releases the active session if (and only if) it was opened for offline TTS,
     * then waits for [OfflineTtsEngine] to close.
     */
    suspend fun stopOfflineSessionAndAwaitRelease() {
        // The check runs inside the queue so that it sees the session left by earlier queued opens
        // or closes.
        commandQueue.enqueueAndAwait {
            val current = mediaBinder?.session()?.value
            // Returns without releasing when there is no session or the current session is not the
            // one opened for offline TTS.
            if (current == null || current.mediaSession.id != offlineSessionId) return@enqueueAndAwait

            ReaderLogger.info(
                "MediaServiceFacade",
                "Stopping offline session before model update: session=${current.mediaSession.id}"
            )

            this@MediaServiceFacade.releaseSessionInQueue()
        }
        // This wait happens outside the queue and runs even when no session was released above.
        OfflineTtsEngine.awaitPendingClose()
    }

    fun togglePlayPause() {
        val session = session.value
        val sessionId = session?.mediaSession?.id
        val publicationTitle = session?.publication?.metadata?.title
        val playWhenReady = session?.navigator?.playback?.value?.playWhenReady
        ReaderLogger.debug("MediaServiceFacade", "togglePlayPause sessionId=$sessionId, publication=$publicationTitle, playWhenReady=$playWhenReady")
        (this.session.value?.navigator as? TextAwareMediaNavigator<*, *, *>)?.apply {
            // On play, the start time is set before play(), so the playback listener later finds
            // playStartTime non-zero and does not invoke onPlaybackStarted a second time.
            if (playback.value.playWhenReady) { this.pause(); sendPauseListeningEvent() }
            else { setStartPlayTime(); onPlaybackStarted?.invoke(); this.play() }
        }
    }

    // Initialization
    /**
     * Installs a new publication and an optional starting locator into the
     * progress manager.
     */
    fun initialize(publication: Publication, initLocator: Locator?) {
        ReaderLogger.debug("MediaServiceFacade", "init")
        progressManager.initialize(publication, initLocator)
        // Following is reset to unknown for the newly installed publication.
        updateIsFollowing(null)
    }

    fun isCurrentVoice(voiceId: String): Boolean {
        // Only a SingleVoice selection with the same id matches; every other selection type gives
        // false.
        return (selection.value as? MultiRoleSelection.SingleVoice)?.voiceId == voiceId
    }

    // Selection + playback rate
    fun updateSelection(selection: MultiRoleSelection) { selectionState.value = selection }

    fun updateEnabled(enabled: Boolean) { enabledState.value = enabled }

    fun updateIsFollowing(isFollowing: Boolean?) {
        ReaderLogger.debug("MediaServiceFacade", "updateIsFollowing: isFollowing=$isFollowing")
        followingState.value = isFollowing
    }

    fun updateLoopPlaybackMode(sessionKey: String, mode: TtsLoopPlaybackMode) {
        // The cache is updated at once so that restoreLoopPlaybackMode sees the new mode before
        // the asynchronous save finishes.
        loopPlaybackModes[sessionKey] = mode
        scope.launch {
            ReaderPreference.saveBookLoopPlaybackMode(sessionKey, mode)
        }
    }

    // Bind/unbind helpers
    /**
     * Re-bind to MediaService if already started (e.g., after navigation). Session will be shared.
     */
    suspend fun bindIfStarted(): Boolean {
        // The old collector is stopped so that only the collector of the new binder writes to
        // sessionState.
        sessionJob?.cancel()
        val currentSession = session.value
        val publicationTitle = currentSession?.publication?.metadata?.title
        ReaderLogger.debug("MediaServiceFacade", "bindIfStarted currentSession=$publicationTitle")
        return try {
            mediaBinder = MediaService.bind(application)
            mediaBinder?.let { binder ->
                sessionJob = binder.session()
                    .onEach { session ->
                        val sessionId = session?.mediaSession?.id
                        val publicationTitle = session?.publication?.metadata?.title
                        val navigatorName = session?.navigator?.javaClass?.simpleName
                        ReaderLogger.debug("MediaServiceFacade", "bindIfStarted session update sessionId=$sessionId, publication=$publicationTitle, navigator=$navigatorName")
                        sessionState.value = session
                    }
                    .launchIn(scope)
                // Returns true only if the service already holds a session; a bind failure is
                // logged and yields false.
                binder.session().value != null
            } ?: false
        } catch (e: Exception) {
            ReaderLogger.error("MediaServiceFacade", "Failed to bind media service: ${e.message}")
            false
        }
    }

    fun closeSession() {
        val session = session.value
        val sessionId = session?.mediaSession?.id
        val publicationTitle = session?.publication?.metadata?.title
        val navigatorName = session?.navigator?.javaClass?.simpleName
        ReaderLogger.debug("MediaServiceFacade", "closeSession currentSessionId=$sessionId, publication=$publicationTitle, navigator=$navigatorName")
        // Record total playback duration when session closes
        if (playStartTime > 0) {
            val durationMs = System.currentTimeMillis() - playStartTime
            // Integer division floors the minutes: 90 seconds gives 1, 5 min 59 s gives 5, and
            // under a minute gives 0.
            val durationMinutes = durationMs / (60 * 1000)
            
            // Bucket the duration
            val durationRange = when {
                // Buckets take the floored minutes with inclusive upper bounds, so 0 or 1 goes to
                // "(0,1]", 5 goes to "(1,5]" and 61 goes to ">60".
                durationMinutes <= 1 -> "(0,1]"
                durationMinutes <= 5 -> "(1,5]"
                durationMinutes <= 10 -> "(5,10]"
                durationMinutes <= 20 -> "(10,20]"
                durationMinutes <= 30 -> "(20,30]"
                durationMinutes <= 40 -> "(30,40]"
                durationMinutes <= 50 -> "(40,50]"
                durationMinutes <= 60 -> "(50,60]"
                else -> ">60"
            }

            ReaderLogger.debug("MediaServiceFacade", "Playback stopped, duration: $durationMinutes minutes, range: $durationRange")

            // Track Reader_Result_PlayEnd event
            Reader.emitAnalytics(
                ResultEvent(
                    action = "Reader_Result_PlayEnd",
                    params = mapOf(
                        "duration_range" to durationRange
                    )
                )
            )

            // playStartTime is still set at this point, so the pause event makes its final review
            // check before the timer is reset.
            sendPauseListeningEvent()
            playStartTime = 0L
        }
        // The release is queued behind any pending open, so a close that follows an open undoes
        // that open.
        commandQueue.enqueue {
            releaseSessionInQueue()
        }
    }

    private suspend fun releaseSessionInQueue() {
        ReaderLogger.debug("MediaServiceFacade", "releaseSessionInQueue")
        // The collector is joined before sessionState is cleared, so it cannot write a session
        // back after the null.
        sessionJob?.cancelAndJoin()
        mediaBinder?.release()
        mediaBinder?.unbind()
        // After release and unbind, all session-owned fields are cleared so that a later
        // openSession starts from empty state.
        sessionState.value = null
        activeBookId = null
        offlineSessionId = null
        mediaBinder = null

        Reader.clearSession()
    }

    private fun setupPlaybackListener() {
        playbackListenerJob?.cancel()
        // Follows the current session's playback and emits null while there is no session.
        playbackListenerJob = session
            .flatMapLatest { session -> session?.navigator?.playback ?: MutableStateFlow(null) }
            .onEach { playbackState ->
                if (playbackState != null && playbackState.playWhenReady && playbackState.state !is MediaNavigator.State.Buffering) {
                    // Guards against restarting a run that togglePlayPause or an earlier emission
                    // has already timed.
                    if (playStartTime == 0L) {
                        setStartPlayTime()
                        ReaderLogger.debug("MediaServiceFacade", "Playback started, recording start time: $playStartTime")
                        onPlaybackStarted?.invoke()
                    }
                }
            }
            .launchIn(scope)
    }

}
