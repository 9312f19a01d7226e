/*
 * Plays Readium TTS utterances through an offline speech synthesizer. Each enqueued text becomes
 * PCM that OfflinePcmPlayer plays, and a TtsSegmentTracker maps the played frames back to text
 * ranges for the listener. An utterance is fed from one of three sources: a clip kept in the
 * history cache, an entry the prefetch queue has already synthesized, or a fresh synthesis that
 * writes straight to the player. One lock guards all mutable state. A generation counter, bumped
 * on every new utterance, voice change, failure and close, lets late callbacks from old jobs and
 * from the player drop themselves. Synthesis runs on a single-threaded dispatcher shared by all
 * engines and under a per-engine mutex, which close() also takes before releasing the player and
 * the synthesizer.
 */
package com.solviria.app.reader.tts.offline

import android.os.SystemClock
import com.solviria.app.reader.data.model.OfflineVoiceId
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import com.solviria.app.reader.tts.remotetts.TtsSettingsFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.AppLog
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.util.Language
import offlinetts.models.OfflineSpeechSynthesizer
import offlinetts.models.SpeechSynthesisRequest
import offlinetts.models.VoiceReference
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/** Text-to-speech engine that synthesizes utterances with a downloaded offline voice. */
internal class OfflineTtsEngine(
    private val sdk: OfflineSpeechSynthesizer,
    private val catalog: OfflineModelDownloadDTO,
    private val assetStore: OfflineVoiceAssetStore,
    initialPreferences: AndroidTtsPreferences,
    private val settingsResolver: TtsSettingsFactory,
    private val configuration: OfflineTtsConfiguration,
    private val performance: OfflineTtsPerformance
) : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, OfflineTtsException, AndroidTtsEngine.Voice>,
    org.readium.navigator.media.tts.VolumeController {
    /**
     * Each catalog voice is exposed under its playback id, the same id selectVoice compares
     * preferences against, and is marked as needing no network.
     */
    override val voices: Set<AndroidTtsEngine.Voice> =
        catalog.voices.map { voice ->
            AndroidTtsEngine.Voice(
                id = AndroidTtsEngine.Voice.Id(OfflineVoiceId.playbackId(voice.voiceId)),
                language = Language(voice.lang),
                requiresNetwork = false
            )
        }.toSet()
    /**
     * SupervisorJob keeps one failing playback or synthesis job from cancelling the others;
     * close() cancels the whole scope last.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards every mutable field below and is held while listener callbacks run;
     * startPrefetchLocked and notifyBufferReady expect the caller to hold it.
     */
    private val lock = Any()
    /**
     * Held for the whole of each synthesis and by the close task around releasing the player and
     * synthesizer, so they are released only after any synthesis holding it has returned.
     */
    private val mutex = Mutex()
    /**
     * Current settings resolved from preferences; replaced in submitPreferences and read by
     * selectVoice on every enqueue and prefetch.
     */
    private val _state = MutableStateFlow(settingsResolver.resolve(initialPreferences))
    private val stateFlow: StateFlow<AndroidTtsSettings> = _state.asStateFlow()
    private var listener: TtsEngine.Listener<OfflineTtsException>? = null
    private var activeJob: Job? = null
    private val prefetchBuffer = OfflineTtsFrameQueue()
    private val historyCache = TtsAudioCache()
    private var pendingPrepared: OfflineTtsFrameQueue.UtteranceEntry? = null
    private var prefetchJob: Job? = null
    /**
     * True while the foreground synthesis of the current utterance runs; startPrefetchLocked
     * returns early while it is set, so prefetch does not start alongside it.
     */
    private var synthesisPending = false
    /**
     * Starts true so prefetch calls made before the first enqueue are ignored; stop sets it and
     * enqueue clears it.
     */
    private var stopped = true
    /**
     * Set once onReadyForNext has fired, so notifyBufferReady reports at most once until prefetch,
     * resetPrefetch, stop or a new utterance clears it.
     */
    private var bufferFull = false
    /**
     * Time the last utterance drained; reportStart logs the gap to the next first PCM and clears
     * it, and whether it is non-zero is passed to pcmPlayer.prepare.
     */
    private var gapStartMillis = 0L
    private var cacheHit = false
    /**
     * Request whose audio was last set up; unlike currentRequestId it survives stop, so a repeated
     * enqueue of the same request can resume instead of resynthesizing.
     */
    private var activeRequestId: TtsEngine.RequestId? = null
    /**
     * Request currently reported to the listener; null while paused and after completion or
     * failure, which turns player callbacks into no-ops.
     */
    private var currentRequestId: TtsEngine.RequestId? = null
    /**
     * Incremented on each new utterance, voice change, failure and close. Jobs and player
     * callbacks carry the value they started with and act only while it still matches: after
     * enqueue moves it from 4 to 5, a drain callback for 4 is ignored.
     */
    private var generation = 0L
    private var closed = false
    private var volume = 1f
    /**
     * Player callbacks arrive with the generation they were prepared for and are routed to the
     * methods below, which re-check it under the lock.
     */
    private val pcmPlayer =
        OfflinePcmPlayer(
            sampleRate = sdk.getSampleRate(),
            onStarted = ::reportStart,
            onProgress = ::reportProgress,
            onDrained = ::finishGeneration,
            onFailure = ::reportError,
            onStarvation = performance::markStarvation
        )
    /**
     * Together with activeRequestId this identifies a resume; it is cleared on completion and on a
     * reported failure.
     */
    private var lastRequest: UtteranceKey? = null
    /**
     * Maps played frame counts to text ranges for the current utterance, filled with segments as
     * audio is synthesized or replayed.
     */
    private var activeTokens: TtsSegmentTracker? = null
    private var lastRange: IntRange? = null
    /**
     * A failure that happened while no request was current, such as during a pause; it is
     * delivered on the next resuming enqueue instead of playback.
     */
    private var pendingError: OfflineTtsException? = null
    /**
     * Voice asset records already read, keyed by voice id; the first record bound for an id is
     * kept for the engine's lifetime.
     */
    private val voiceRecords = mutableMapOf<String, OfflineVoiceAssetRecord>()
    /**
     * Voice reference built for one voice id; reused while that voice stays selected and cleared
     * by the close task.
     */
    private var preferencesFlow: Pair<String, VoiceReference>? = null
    /**
     * Keys already logged by logOnce and selectVoice, so each message appears once per engine;
     * neither set is ever cleared.
     */
    private val loggedFailures = mutableSetOf<String>()
    private val loggedVoices = mutableSetOf<String>()

    init {
        AppLog.info(
            "OfflineTtsEngine",
            "Offline engine created: catalogModelId=${catalog.modelId}, catalogVersion=${catalog.version}, " +
                "voices=${voices.size}, numSteps=${configuration.numSteps}, guidanceScale=${configuration.guidanceScale}"
        )
    }

    override val settings: StateFlow<AndroidTtsSettings> get() = stateFlow

    /**
     * Starts or resumes playback of one utterance. A repeat of the active request with the same
     * text, voice and language resumes the paused player. Anything else cancels the current work,
     * bumps the generation and plays from history, from a prepared prefetch entry or from a new
     * synthesis, in that order of preference.
     */
    override fun enqueue(
        requestId: TtsEngine.RequestId,
        text: String,
        language: Language?,
        isForward: Boolean
    ) {
        val selected = selectVoice(_state.value)
        // With no voice for the current language the listener gets VoiceUnavailable and no
        // playback state changes.
        if (selected == null) {
            performance.recordFailure(OfflineTtsPerformance.Stage.VOICE_LOADING)
            val currentListener = synchronized(lock) { listener }
            currentListener?.onError(requestId, OfflineTtsException.VoiceUnavailable())
            return
        }
        val voiceId = selected.voiceId
        // Language falls back to the settings language when the caller passes none; it is part of
        // the key that detects a resume.
        val request = UtteranceKey(text, voiceId, language?.code ?: _state.value.language.code)
        synchronized(lock) {
            if (closed) {
                listener?.onError(requestId, OfflineTtsException.Closed())
                return
            }
            // Resume path: the same request and text were set up before and have not finished or
            // failed, so the player still holds this generation's audio.
            if (lastRequest == request && activeRequestId == requestId) {
                currentRequestId = requestId
                stopped = false
                lastRange = null
                // An error stored while paused is reported now instead of resuming, and the
                // request is forgotten so the next enqueue starts fresh.
                val error = pendingError
                if (error != null) {
                    pendingError = null
                    lastRequest = null
                    currentRequestId = null
                    listener?.onError(requestId, error)
                    return
                }
                performance.openWindow()
                try {
                    // play returns false when no PCM is buffered yet; the listener is told to
                    // wait, and reportStart later ends the wait.
                    if (!pcmPlayer.play(generation)) {
                        AppLog.debug(
                            "OfflineTtsEngine",
                            "Offline playback waiting for first PCM: generation=$generation, resumed=true"
                        )
                        listener?.onWaiting(requestId)
                    }
                } catch (e: Exception) {
                    reportError(generation, e)
                    return
                }
                startPrefetchLocked()
                notifyBufferReady()
                AppLog.info("OfflineTtsEngine", "Offline utterance resumed: generation=$generation")
                return
            }
            // New utterance: cancel the running job and drop the partly used prepared entry and
            // any history capture still being filled.
            activeJob?.cancel()
            pendingPrepared?.let { prefetchBuffer.discardEntry(it) }
            pendingPrepared = null
            historyCache.discardPending()
            val historyKey = TtsAudioCache.CacheKey(requestId.value, text, selected.voiceId)
            val cachedHistory = historyCache.getClip(historyKey)
            // History wins over a prefetch match, and a prefetch entry is used only when it is
            // ready and no history clip exists; with a history hit and a candidate, the candidate
            // is discarded.
            val candidate = prefetchBuffer.pollUtterance(requestId.value, text, selected.voiceId)
            val prepared =
                if (candidate != null && cachedHistory == null && prefetchBuffer.isReadyForPlayback(candidate)) candidate else null
            if (cachedHistory != null && candidate != null) {
                prefetchBuffer.discardEntry(candidate)
            }
            // Neither source can serve this request, so the candidate and all queued prefetches
            // are dropped before synthesizing from scratch.
            if (cachedHistory == null && prepared == null) {
                if (candidate != null) {
                    prefetchBuffer.discardEntry(candidate)
                }
                prefetchBuffer.discardQueued()
            }
            // From here every callback from the previous utterance is ignored because its
            // generation no longer matches.
            val nextGeneration = generation + 1
            generation = nextGeneration
            currentRequestId = requestId
            activeRequestId = requestId
            stopped = false
            bufferFull = false
            cacheHit = cachedHistory != null || prepared != null
            lastRequest = request
            activeTokens = TtsSegmentTracker(text, request.language)
            lastRange = null
            pendingError = null
            // The second argument is true only when the previous utterance drained normally and
            // nothing has reset the gap timer since.
            pcmPlayer.prepare(nextGeneration, gapStartMillis > 0L)
            try {
                // Speed is pushed on every new utterance, and the value setSpeed returns is
                // recorded for performance stats.
                performance.updateSpeed(
                    pcmPlayer.setSpeed(TtsSpeedConverter.toPlayerSpeed(_state.value.speed.toFloat()))
                )
                performance.openWindow()
                if (cacheHit) {
                    performance.recordCacheHit()
                }
                pcmPlayer.setVolume(volume)
                if (!pcmPlayer.play(nextGeneration)) {
                    AppLog.debug(
                        "OfflineTtsEngine",
                        "Offline playback waiting for first PCM: generation=$nextGeneration, resumed=false"
                    )
                    listener?.onWaiting(requestId)
                }
            } catch (e: Exception) {
                // No job was launched yet, so the history clip obtained above must be released
                // here.
                cachedHistory?.let { historyCache.release(it) }
                reportError(nextGeneration, e)
                return
            }
            // History replay writes cached PCM; the clip is released and prefetch restarted when
            // the job ends, whether it completes or is cancelled.
            if (cachedHistory != null) {
                synthesisPending = false
                val job = scope.launch(Dispatchers.IO) { playHistory(nextGeneration, cachedHistory) }
                job.invokeOnCompletion {
                    synchronized(lock) {
                        historyCache.release(cachedHistory)
                        startPrefetchLocked()
                    }
                }
                activeJob = job
                startPrefetchLocked()
            } else if (prepared == null) {
                // Fresh synthesis: synthesisPending holds back prefetch until this job finishes,
                // and the capture records the audio so a later replay can come from history.
                synthesisPending = true
                val capture = historyCache.beginEntry(historyKey)
                activeJob = scope.launch(synthesisDispatcher) {
                    try {
                        synthesizeRequest(nextGeneration, text, selected, capture = capture)
                    } finally {
                        synchronized(lock) {
                            // Only the generation that started this job may clear the flag; a
                            // newer utterance has already set its own.
                            if (generation == nextGeneration) {
                                synthesisPending = false
                                startPrefetchLocked()
                                notifyBufferReady()
                            }
                        }
                    }
                }
            } else {
                // Prepared path: playPrepared streams the prefetch entry to the player and also
                // captures it into history.
                synthesisPending = false
                pendingPrepared = prepared
                val capture = historyCache.beginEntry(historyKey)
                activeJob = scope.launch(Dispatchers.IO) { playPrepared(nextGeneration, prepared, capture) }
                startPrefetchLocked()
            }
            AppLog.debug(
                "OfflineTtsEngine",
                "Offline prefetch playback: hit=${prepared != null}, historyHit=${cachedHistory != null}, " +
                    "generation=$nextGeneration"
            )
            // May ask the listener for more text through onReadyForNext once the prefetch queue
            // has capacity.
            notifyBufferReady()
        }
    }

    /**
     * Queues text to be synthesized ahead while the current utterance plays. Calls are ignored
     * when the engine is closed, stopped or idle, and blank text or the current id is never
     * queued. Clearing bufferFull lets onReadyForNext fire again.
     */
    override fun prefetch(id: TtsEngine.RequestId, utterance: String) {
        synchronized(lock) {
            bufferFull = false
            if (closed || stopped || currentRequestId == null) return
            val selected = selectVoice(_state.value) ?: return
            if (id != currentRequestId && utterance.isNotBlank()) {
                prefetchBuffer.enqueue(id.value, utterance, selected.voiceId)
            }
            startPrefetchLocked()
            notifyBufferReady()
        }
    }

    override fun setVolume(volumeMultiplier: Float) {
        synchronized(lock) {
            // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0; the stored value is
            // reapplied on each new utterance.
            volume = volumeMultiplier.coerceIn(0f, 1f)
            try {
                pcmPlayer.setVolume(volume)
            } catch (error: IllegalStateException) {
                AppLog.error("OfflineTtsEngine", "Offline focus volume update failed", error)
            }
        }
    }

    override fun setListener(listener: TtsEngine.Listener<OfflineTtsException>?) {
        synchronized(lock) { this.listener = listener }
    }

    /**
     * Applies new preferences. A change of language or of the voice map invalidates all
     * synthesized or cached audio, so work is cancelled, the generation bumped and the player
     * reset; a speed-only change just updates the player.
     */
    override fun submitPreferences(preferences: AndroidTtsPreferences) {
        synchronized(lock) {
            if (closed) return
            val previous = _state.value
            val resolved = settingsResolver.resolve(preferences)
            _state.value = resolved
            // Comparing the whole map catches a voice change for any language, not only the
            // current one.
            val voiceChanged = previous.language != resolved.language || previous.voices != resolved.voices
            if (voiceChanged) {
                performance.closeWindow("voice_or_language_changed")
                activeJob?.cancel()
                prefetchBuffer.discardPending()
                historyCache.releaseAll()
                bufferFull = false
                gapStartMillis = 0L
                generation += 1
                // Clearing the current request makes later callbacks from the reset player no-ops;
                // the listener is not told about the dropped utterance.
                currentRequestId = null
                lastRequest = null
                activeTokens = null
                lastRange = null
                pendingError = null
                pcmPlayer.reset(generation)
            }
            // A rejected speed is logged and recorded but not reported to the listener, and the
            // settings keep the new speed.
            try {
                if (previous.speed != resolved.speed) {
                    performance.updateSpeed(
                        pcmPlayer.setSpeed(TtsSpeedConverter.toPlayerSpeed(resolved.speed.toFloat()))
                    )
                }
            } catch (e: Exception) {
                performance.recordFailure(OfflineTtsPerformance.Stage.PLAYBACK, e)
                AppLog.error("OfflineTtsEngine", "Offline playback speed rejected: ${e.javaClass.simpleName}", e)
            }
            if (voiceChanged) {
                AppLog.info(
                    "OfflineTtsEngine",
                    "Offline voice settings changed: lang=${resolved.language.code}, " +
                        "selectionChanged=${previous.voices != resolved.voices}"
                )
            }
        }
    }

    /**
     * Drops queued prefetch text and re-arms onReadyForNext; the current utterance and its player
     * state are untouched.
     */
    override fun resetPrefetch() {
        synchronized(lock) {
            prefetchBuffer.discardQueued()
            bufferFull = false
            gapStartMillis = 0L
            AppLog.debug("OfflineTtsEngine", "Offline prefetch reset")
        }
    }

    /**
     * Shuts the engine down in two phases. Under the lock it invalidates all state and cancels the
     * active job; a background task then releases the player and synthesizer. Later calls return
     * at once.
     */
    override fun close() {
        val activeAtClose: Job?
        synchronized(lock) {
            if (closed) return
            closed = true
            performance.closeWindow("engine_closed")
            prefetchBuffer.discardPending()
            historyCache.releaseAll()
            bufferFull = false
            generation += 1
            // The listener is dropped here, so no callback reaches it after close.
            listener = null
            currentRequestId = null
            lastRequest = null
            activeTokens = null
            lastRange = null
            pcmPlayer.reset(generation)
            activeAtClose = activeJob
            activeAtClose?.cancel()
        }
        AppLog.info(
            "OfflineTtsEngine",
            "Offline engine closing: catalogModelId=${catalog.modelId}, " +
                "activeRequest=${activeAtClose != null}"
        )
        val closeTask: Deferred<Unit>
        // Close tasks are chained across all engines. Each waits for the previous unfinished one,
        // then for this engine's cancelled job, then takes the mutex so an in-flight synthesis
        // returns before the synthesizer is closed.
        synchronized(CLOSE_LOCK) {
            val previous = Companion.closeTask?.takeUnless(Deferred<Unit>::isCompleted)
            closeTask =
                closeScope.async(start = CoroutineStart.LAZY) {
                    previous?.await()
                    activeAtClose?.join()
                    mutex.withLock {
                        synchronized(lock) { preferencesFlow = null }
                        pcmPlayer.release()
                        sdk.close()
                    }
                    // Cancelling the scope last cancels any child job still running, such as a
                    // prefetch.
                    scope.cancel()
                }
            Companion.closeTask = closeTask
        }
        closeTask.start()
    }

    /**
     * Pauses rather than discards: lastRequest and activeRequestId stay set, so enqueuing the same
     * request and text again resumes from the player's buffered audio.
     */
    override fun stop() {
        AppLog.debug("OfflineTtsEngine", "Offline utterance stop requested: generation=$generation")
        synchronized(lock) {
            stopped = true
            performance.closeWindow("pause_or_stop")
            bufferFull = false
            gapStartMillis = 0L
            try {
                // A pause failure goes through reportError while currentRequestId is still set, so
                // the listener gets onError before the request is cleared.
                pcmPlayer.pause()
            } catch (error: IllegalStateException) {
                AppLog.error("OfflineTtsEngine", "Offline PCM pause failed", error)
                reportError(generation, error)
            }
            // onPause is sent only if an utterance was current.
            currentRequestId?.let { listener?.onPause(it) }
            currentRequestId = null
        }
    }

    /**
     * Picks the catalog voice for the settings language with its region removed, so en-US becomes
     * en. A preferred voice mapped to that language must exist in the catalog, otherwise the first
     * catalog voice for the language is used. A preference naming an absent voice returns null
     * instead of falling back.
     */
    private fun selectVoice(settings: AndroidTtsSettings): OfflineVoiceDownloadDTO? {
        val language = settings.language.removeRegion().code
        val preferredId =
            settings.voices.entries
                .firstOrNull { it.key.removeRegion().code.equals(language, ignoreCase = true) }
                ?.value
                ?.value
        val selected =
            if (preferredId != null) {
                catalog.voices.firstOrNull { OfflineVoiceId.playbackId(it.voiceId) == preferredId }
            } else {
                catalog.voices.firstOrNull { it.lang.equals(language, ignoreCase = true) }
            }
        if (selected == null) {
            if (preferredId != null) {
                logOnce("voice-selection:$preferredId", "Offline selected voice is absent from catalog: id=$preferredId")
            } else {
                logOnce("voice-selection:$language", "Offline default voice unavailable: lang=$language")
            }
        } else {
            val source = if (preferredId != null) "preference" else "default"
            // Logs each source and voice pair once per engine.
            val added = synchronized(lock) { loggedVoices.add("$source:${selected.voiceId}") }
            if (added) {
                AppLog.info(
                    "OfflineTtsEngine",
                    "Offline voice selected: source=$source, id=${selected.voiceId}, lang=${selected.lang}"
                )
            }
        }
        return selected
    }

    /**
     * Player callback for the first played PCM of a generation. It ends the waiting state, reports
     * the start, and logs the delay since the previous utterance drained when one was recorded.
     */
    internal fun reportStart(synthesisGeneration: Long) {
        synchronized(lock) {
            // Both the engine generation and the player's active generation must match, so a
            // callback from a reset player cannot start a newer request.
            if (closed || generation != synthesisGeneration || !pcmPlayer.isActiveGeneration(synthesisGeneration)) return
            val request = currentRequestId ?: return
            if (gapStartMillis > 0L) {
                AppLog.info(
                    "OfflineTtsEngine",
                    "Offline sentence gap estimate: ms=${SystemClock.elapsedRealtime() - gapStartMillis}, cacheHit=$cacheHit"
                )
            }
            gapStartMillis = 0L
            AppLog.debug(
                "OfflineTtsEngine",
                "Offline playback first PCM ready: generation=$synthesisGeneration"
            )
            listener?.onEndWaiting(request)
            listener?.onStart(request)
        }
    }

    /**
     * Converts played frames into a text range through the tracker and reports only changes, so
     * repeated progress within one segment sends one onRange.
     */
    internal fun reportProgress(synthesisGeneration: Long, playedFrames: Long) {
        synchronized(lock) {
            if (closed || generation != synthesisGeneration || !pcmPlayer.isActiveGeneration(synthesisGeneration)) return
            val request = currentRequestId ?: return
            val range = activeTokens?.rangeForFrames(playedFrames) ?: return
            if (range == lastRange) return
            if (lastRange == null) {
                AppLog.debug(
                    "OfflineTtsEngine",
                    "Offline first token range: generation=$synthesisGeneration, playedFrames=$playedFrames"
                )
            }
            listener?.onRange(request, range)
            lastRange = range
        }
    }

    // Schedules synthesis of the next queued utterance while the current one plays.
    private fun startPrefetchLocked() {
        // Must run with the lock held. Runs at most one prefetch job, and none while the
        // foreground synthesis is pending or playback is stopped or idle.
        if (closed || stopped || currentRequestId == null || synthesisPending) return
        if (prefetchJob?.isActive == true) return
        val selected = selectVoice(_state.value) ?: return
        // The queue chooses the next entry given the keys already in history; null means nothing
        // was claimed.
        val entry = prefetchBuffer.claimNextEntry(historyCache.getKeys()) ?: return
        AppLog.debug("OfflineTtsEngine", "Offline prefetch scheduled: id=${entry.id}")
        // Captured for the reference-cache check and logging; the entry's own active state decides
        // whether this synthesis continues.
        val prefetchGeneration = generation
        prefetchJob = scope.launch(synthesisDispatcher) {
            try {
                synthesizeRequest(prefetchGeneration, entry.text, selected, entry)
            } finally {
                synchronized(lock) {
                    prefetchJob = null
                    // Each finished prefetch chains the next one and may request more text.
                    startPrefetchLocked()
                    notifyBufferReady()
                }
            }
        }
    }

    /**
     * Player callback once all PCM of a generation has played. It starts the gap timer, unpins
     * history, lets prefetch continue and reports onDone. Clearing lastRequest means a later
     * enqueue of the same request replays or resynthesizes rather than resuming.
     */
    internal fun finishGeneration(synthesisGeneration: Long) {
        synchronized(lock) {
            if (closed || generation != synthesisGeneration || currentRequestId == null) return
            gapStartMillis = SystemClock.elapsedRealtime()
            historyCache.unpinAll()
            startPrefetchLocked()
            lastRequest = null
            activeTokens = null
            lastRange = null
            activeJob = null
            currentRequestId?.let { listener?.onDone(it) }
            currentRequestId = null
        }
    }

    /**
     * Caller holds the lock. Sends onReadyForNext at most once per arming, only while a request
     * plays and the prefetch queue has room.
     */
    private fun notifyBufferReady() {
        val request = currentRequestId ?: return
        if (closed || stopped || bufferFull || !prefetchBuffer.hasCapacity()) return
        bufferFull = true
        listener?.onReadyForNext(request)
    }

    /**
     * Every player and playback failure ends in failGeneration, which ignores stale generations.
     */
    internal fun reportError(
        synthesisGeneration: Long,
        error: Throwable
    ) {
        performance.recordFailure(OfflineTtsPerformance.Stage.PLAYBACK, error)
        logOnce("playback:${error.javaClass.simpleName}", "Offline PCM playback failed: ${error.javaClass.simpleName}", error)
        failGeneration(synthesisGeneration, OfflineTtsException.PlaybackFailed(error))
    }

    /**
     * Deduplicates logging by key for the engine's lifetime; keys usually include the exception
     * class, so different failures each log once.
     */
    private fun logOnce(key: String, message: String, error: Throwable? = null) {
        val added = synchronized(lock) { loggedFailures.add(key) }
        if (!added) return
        if (error == null) {
            AppLog.warn("OfflineTtsEngine", message)
        } else {
            AppLog.error("OfflineTtsEngine", message, error)
        }
    }

    /**
     * Ends the current generation with an error. If a request is current it gets onError; if
     * playback was paused the error is kept in pendingError for the next resume. Requiring
     * lastRequest means a finished or already reported utterance is not failed twice.
     */
    private fun failGeneration(
        synthesisGeneration: Long,
        error: OfflineTtsException
    ) {
        synchronized(lock) {
            if (closed || generation != synthesisGeneration || lastRequest == null) return
            performance.closeWindow("engine_failure")
            val request = currentRequestId
            pendingError = if (request == null) error else null
            if (request != null) lastRequest = null
            activeTokens = null
            lastRange = null
            activeJob = null
            // Bumping the generation makes the synthesis or replay job that raised the error stop
            // at its next check.
            generation += 1
            prefetchBuffer.discardPending()
            historyCache.discardPending()
            bufferFull = false
            pcmPlayer.reset(generation)
            currentRequestId?.let { listener?.onError(it, error) }
            currentRequestId = null
        }
    }

    /**
     * Commits a finished capture into history, then lets prefetch proceed since the history keys
     * changed.
     */
    private fun retainHistory(capture: TtsAudioCache.PendingEntry) {
        synchronized(lock) {
            if (historyCache.commitEntry(capture)) {
                AppLog.debug("OfflineTtsEngine", "Offline history retained: bytes=${historyCache.getSizeBytes()}")
            }
            startPrefetchLocked()
        }
    }

    /**
     * Replays a cached clip: all text segments go to the tracker first, then the chunks are
     * written. A false write ends the loop without calling finish.
     */
    private fun playHistory(synthesisGeneration: Long, clip: TtsAudioCache.CachedClip) {
        try {
            synchronized(lock) {
                if (generation == synthesisGeneration && !closed) {
                    for (span in clip.segments) {
                        activeTokens?.addSegment(span)
                    }
                }
            }
            for (samples in clip.chunks) {
                if (!pcmPlayer.write(synthesisGeneration, samples)) return
            }
            pcmPlayer.finish(synthesisGeneration)
        } catch (e: Exception) {
            logOnce("history-playback:${e.javaClass.simpleName}", "Offline history PCM playback failed", e)
            reportError(synthesisGeneration, e)
        }
    }

    /**
     * Streams a prefetched entry to the player, adding each segment to the tracker and copying
     * samples into a history capture. The entry and the capture are discarded at the end on every
     * path.
     */
    private suspend fun playPrepared(
        synthesisGeneration: Long,
        entry: OfflineTtsFrameQueue.UtteranceEntry,
        capture: TtsAudioCache.PendingEntry
    ) {
        try {
            var playedFrames = 0L
            try {
                while (true) {
                    val samples = prefetchBuffer.pollSamples(entry)
                    // A null poll ends the stream. An inactive entry returns silently, a stored
                    // error fails the generation, and otherwise the entry is complete and history
                    // is committed before finishing the player.
                    if (samples == null) {
                        if (!prefetchBuffer.isActive(entry)) return
                        val error = prefetchBuffer.getError(entry)
                        if (error != null) {
                            failGeneration(synthesisGeneration, error)
                            break
                        }
                        retainHistory(capture)
                        pcmPlayer.finish(synthesisGeneration)
                        break
                    }
                    // Segments are looked up by the number of frames written so far and also
                    // recorded in the capture.
                    val span = prefetchBuffer.findSegment(entry, playedFrames)
                    if (span != null) {
                        synchronized(lock) {
                            if (generation == synthesisGeneration && !closed) {
                                activeTokens?.addSegment(span)
                            }
                        }
                        historyCache.addSegment(capture, span)
                    }
                    if (!pcmPlayer.write(synthesisGeneration, samples)) return
                    playedFrames += samples.size.toLong()
                    // Each written chunk may free queue space, so prefetch and onReadyForNext are
                    // re-checked.
                    synchronized(lock) {
                        historyCache.addOwnedSamples(capture, samples)
                        startPrefetchLocked()
                        notifyBufferReady()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends; only other exceptions are
                // reported as playback failures.
                throw e
            } catch (e: Exception) {
                logOnce("prepared-playback:${e.javaClass.simpleName}", "Offline prepared PCM playback failed", e)
                reportError(synthesisGeneration, e)
            }
        } finally {
            historyCache.discardEntry(capture)
            prefetchBuffer.discardEntry(entry)
        }
    }

    // Without an entry the audio goes straight to the player; with one it is buffered for later playback.
    private suspend fun synthesizeRequest(
        generation: Long,
        text: String,
        selected: OfflineVoiceDownloadDTO,
        entry: OfflineTtsFrameQueue.UtteranceEntry? = null,
        capture: TtsAudioCache.PendingEntry? = null
    ) {
        // The generation parameter shadows the field; this.generation below is the engine's
        // current value, compared with the one this job started under.
        val context = coroutineContext

        // Cancellation check handed to the synthesizer: foreground jobs stop when the generation
        // moves on or the engine closes, and prefetch jobs stop when their entry is no longer
        // active.
        fun isActive(): Boolean =
            scope.isActive &&
                context.isActive &&
                if (entry != null) {
                    prefetchBuffer.isActive(entry)
                } else {
                    synchronized(lock) { !closed && this.generation == generation }
                }

        // Foreground failures end the generation; prefetch failures are stored on the entry, where
        // playPrepared later finds them through getError.
        fun fail(error: OfflineTtsException) {
            capture?.let { historyCache.discardEntry(it) }
            if (entry == null) {
                failGeneration(generation, error)
            } else {
                prefetchBuffer.failEntry(entry, error)
            }
        }

        if (!isActive()) return
        if (text.isBlank()) {
            val error = IllegalArgumentException("Empty utterance")
            logOnce("empty-utterance", "Offline synthesis rejected empty utterance")
            performance.recordFailure(OfflineTtsPerformance.Stage.SYNTHESIS, error)
            fail(OfflineTtsException.SynthesisFailed(error))
            return
        }
        // A record bound earlier wins over reading the asset store again.
        val record =
            try {
                synchronized(lock) { voiceRecords[selected.voiceId] } ?: assetStore.activeVoice(selected.voiceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logOnce(
                    "asset-read:${selected.voiceId}:${e.javaClass.simpleName}",
                    "Offline voice asset read failed: id=${selected.voiceId}, reason=${e.javaClass.simpleName}",
                    e
                )
                performance.recordFailure(OfflineTtsPerformance.Stage.VOICE_LOADING, e)
                fail(OfflineTtsException.VoiceUnavailable(e))
                return
            }
        if (record == null) {
            logOnce("asset-missing:${selected.voiceId}", "Offline voice asset unavailable: id=${selected.voiceId}")
            performance.recordFailure(
                OfflineTtsPerformance.Stage.VOICE_LOADING,
                type = OfflineTtsPerformance.ErrorType.FILE_MISSING
            )
            fail(OfflineTtsException.VoiceUnavailable())
            return
        }
        // If two jobs read the record concurrently, the first writer wins; newlyBound only drives
        // the log line.
        val (bound, newlyBound) =
            synchronized(lock) {
                val existing = voiceRecords[selected.voiceId]
                if (existing != null) {
                    existing to false
                } else {
                    voiceRecords[selected.voiceId] = record
                    record to true
                }
            }
        performance.updateMetadata(mapOf("voiceId" to selected.voiceId, "voiceVersion" to bound.version))
        if (newlyBound) {
            AppLog.info("OfflineTtsEngine", "Offline voice bound: id=${selected.voiceId}, version=${bound.version}")
        }
        // The voice reference is reused for the same voice; otherwise the reference WAV is loaded
        // and cached only if the engine is open and the generation unchanged. Load length in ms is
        // samples*1000/sampleRate, so 48000 samples at 24000 Hz gives 2000.
        val reference =
            try {
                synchronized(lock) {
                    preferencesFlow?.takeIf { it.first == selected.voiceId }?.second
                } ?: run {
                    require(bound.referenceText.isNotBlank()) { "Empty reference text" }
                    val audio = ReferenceWavLoader.load(File(bound.referenceAudioPath))
                    performance.setVoiceLoad(audio.samples.size * 1000L / audio.sampleRate, selected.name)
                    VoiceReference(audio, bound.referenceText, selected.lang).also { created ->
                        synchronized(lock) {
                            if (!closed && this.generation == generation) {
                                preferencesFlow = selected.voiceId to created
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any reference failure, including a blank reference text rejected by require,
                // fails this request as VoiceReferenceInvalid.
                logOnce(
                    "reference:${selected.voiceId}:${e.javaClass.simpleName}",
                    "Offline reference rejected: id=${selected.voiceId}, reason=${e.javaClass.simpleName}"
                )
                performance.recordFailure(
                    OfflineTtsPerformance.Stage.VOICE_LOADING,
                    e,
                    OfflineTtsPerformance.ErrorType.INVALID_RESOURCE
                )
                fail(OfflineTtsException.VoiceReferenceInvalid(e))
                return
            }
        try {
            // The whole synthesis runs under the mutex, and activity is re-checked after acquiring
            // it because the job may have waited there.
            val completed =
                mutex.withLock {
                    if (!isActive()) {
                        false
                    } else {
                        val trace = performance.startRequest()
                        AppLog.debug(
                            "OfflineTtsEngine",
                            "Offline synthesis started: generation=$generation, prefetch=${entry != null}, " +
                                "startedAt=${trace.startedAt}"
                        )
                        // Stays FAILED unless synthesis returns normally, so the finally block
                        // records failures too.
                        var outcome = OfflineTtsPerformance.Outcome.FAILED
                        try {
                            val done =
                                OfflineSynthesizer.synthesize(
                                    text,
                                    { isActive() },
                                    { original, onAudio ->
                                        sdk.synthesize(
                                            SpeechSynthesisRequest(
                                                original,
                                                reference,
                                                configuration.numSteps,
                                                configuration.guidanceScale
                                            )
                                        ) { audio ->
                                            val span =
                                                OfflineTtsSegment(
                                                    audio.textStart,
                                                    audio.textEnd,
                                                    trace.frames,
                                                    trace.frames + audio.samples.size
                                                )
                                            // The segment covers the frames this chunk will
                                            // occupy, because trace.frames grows only in the sink
                                            // below: with 12000 frames counted and a 4800-sample
                                            // chunk it spans 12000 to 16800. Inactive jobs skip
                                            // segment bookkeeping but still pass the audio on.
                                            if (isActive()) {
                                                if (entry == null) {
                                                    synchronized(lock) {
                                                        if (this.generation == generation && !closed) {
                                                            activeTokens?.addSegment(span)
                                                        }
                                                    }
                                                } else {
                                                    prefetchBuffer.attachSegment(entry, span)
                                                }
                                                if (capture != null) {
                                                    historyCache.addSegment(capture, span)
                                                }
                                            }
                                            onAudio(audio.samples)
                                        }
                                    },
                                    { samples ->
                                        if (trace.firstFrameMs == null) {
                                            // Time to first audio is measured once per request
                                            // from trace.startedAt.
                                            trace.firstFrameMs = SystemClock.elapsedRealtime() - trace.startedAt
                                        }
                                        trace.frames = trace.frames + samples.size
                                        val writeStart = SystemClock.elapsedRealtime()
                                        // Foreground audio goes to the player and prefetch audio
                                        // to the queue entry, and the time spent in either call
                                        // counts as backpressure. Only accepted samples are
                                        // captured to history.
                                        val accepted =
                                            if (entry == null) {
                                                pcmPlayer.write(generation, samples)
                                            } else {
                                                prefetchBuffer.appendSamples(entry, samples)
                                            }
                                        trace.backpressureMs = trace.backpressureMs + (SystemClock.elapsedRealtime() - writeStart)
                                        if (accepted && capture != null) {
                                            historyCache.addSamples(capture, samples)
                                        }
                                        accepted
                                    },
                                    {
                                        // On completion the capture is committed to history before
                                        // the player is told the utterance is finished.
                                        if (capture != null) {
                                            retainHistory(capture)
                                        }
                                        if (entry == null) {
                                            pcmPlayer.finish(generation)
                                        } else {
                                            prefetchBuffer.failEntry(entry)
                                        }
                                    },
                                    {
                                        // The remaining callback drops the capture without
                                        // committing it.
                                        if (capture != null) {
                                            historyCache.discardEntry(capture)
                                        }
                                    }
                                )
                            // A false result means the synthesizer stopped early, which counts as
                            // cancelled rather than failed.
                            outcome =
                                if (done) {
                                    OfflineTtsPerformance.Outcome.SUCCESS
                                } else {
                                    OfflineTtsPerformance.Outcome.CANCELLED
                                }
                            done
                        } catch (e: CancellationException) {
                            outcome = OfflineTtsPerformance.Outcome.CANCELLED
                            throw e
                        } finally {
                            performance.recordRequest(trace, outcome, sdk.getSampleRate())
                        }
                    }
                }
            // A stopped synthesis returns quietly; the newer generation or the discarded entry
            // handles its own state.
            if (!completed) return
        } catch (e: CancellationException) {
            // On cancellation the partial capture is discarded rather than committed.
            capture?.let { historyCache.discardEntry(it) }
            throw e
        } catch (e: Exception) {
            performance.recordFailure(OfflineTtsPerformance.Stage.SYNTHESIS, e)
            logOnce(
                "synthesis:${selected.voiceId}:${e.javaClass.simpleName}",
                "Offline synthesis failed: id=${selected.voiceId}, reason=${e.javaClass.simpleName}",
                e
            )
            fail(OfflineTtsException.SynthesisFailed(e))
        } catch (e: OutOfMemoryError) {
            // Out-of-memory is recorded and then rethrown instead of being turned into a listener
            // error.
            performance.recordFailure(OfflineTtsPerformance.Stage.SYNTHESIS, e)
            throw e
        } catch (e: LinkageError) {
            // Linkage errors, such as a native library that failed to load, are reported as
            // synthesis failures instead of escaping the job.
            performance.recordFailure(OfflineTtsPerformance.Stage.SYNTHESIS, e)
            logOnce(
                "native:${selected.voiceId}:${e.javaClass.simpleName}",
                "Offline native synthesis failed: id=${selected.voiceId}, reason=${e.javaClass.simpleName}",
                e
            )
            fail(OfflineTtsException.SynthesisFailed(e))
        }
    }

    /**
     * Text, voice and language of the last set-up utterance; equality with a new request marks a
     * resume.
     */
    private data class UtteranceKey(
        val text: String,
        val voiceId: String,
        val language: String
    )

    companion object {
        /**
         * Shared by every engine, so only one synthesis or prefetch job across all instances runs
         * at a time.
         */
        private val synthesisDispatcher = Dispatchers.Default.limitedParallelism(1)
        /**
         * Independent of each engine's scope, so close tasks still run after that scope is
         * cancelled.
         */
        private val closeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val CLOSE_LOCK = Any()
        /**
         * Latest close task across all engines, guarded by CLOSE_LOCK; each new close chains onto
         * it.
         */
        private var closeTask: Deferred<Unit>? = null

        /** Suspends until the most recently started engine shutdown has finished. */
        suspend fun awaitPendingClose() {
            // Waiting on the latest task also covers earlier ones, since each close awaits its
            // unfinished predecessor.
            val task = synchronized(CLOSE_LOCK) { closeTask }
            task?.await()
        }
    }
}
