package com.solviria.app.reader.tts

import android.speech.tts.Voice
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.chunk.ChunkTtsController
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import app.tts.filter.ResetIvState
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import calvevia.CalveViaSnapshot
import calvevia.findSelectedPlan
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import app.playback.state.PlaybackState

class TtsViewModel(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val navigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice?>,
    private val offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice?>,
    private val mediaService: MediaServiceFacade,
    private val bookId2: String,
    private val bookFilePath: String,
) : TtsNavigator.Listener, TtsMenuStateListener {

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    private var startGeneration = 0L
    private var isAutoStopEnabled  = false

    private var playbackJob: Job? = null
    private var pendingLocator: Locator? = null
    private var lastLocatorPosition: Pair<Locator, Long>? = null
    private var lastUpdateTime: Long = 0L
    private var chunkPlaybackState: ChapterTarget? = null
    private var activePlayback: TtsLoopPlaybackBounds? = null
    private var loopRestarting: Boolean = false
    private var loopSeekPending: Boolean = false
    private var localeLocked = false

    private val navigatorProvider = TtsPlaybackModeResolver()


    /**
     * Lazy, so the chunk controller and its callbacks are built only when chunk playback is first
     * used.
     */
    private val chunkController = lazy {
        ChunkTtsController(
            scope = scope,
            bookId = bookId2,
            bookFilePath = bookFilePath,
            onPlay = { url, start ->
                startChunkEdgeTts(url = url, item = start)
            },
            onPause = {
                mediaService.submit {
                    mediaService.session.value?.navigator?.pause()
                    mediaService.ttsActivation.deactivate(TtsActivationController.REASON_CHUNK_COORDINATOR)
                }
            },
            onResume = {
                mediaService.submit {
                    // Activation comes before play, and pause comes before deactivation, so the
                    // navigator never plays while deactivated.
                    mediaService.ttsActivation.activate(TtsActivationController.REASON_CHUNK_COORDINATOR)
                    mediaService.session.value?.navigator?.play()
                }
            },
            onStop = {
                mediaService.submit {
                    // The stop path runs on the Default dispatcher and waits for media to become
                    // idle before returning, so a following start does not overlap the old
                    // playback.
                    withContext(Dispatchers.Default) {
                        mediaService.session.value?.navigator?.pause()
                        mediaService.ttsActivation.deactivate(TtsActivationController.REASON_CHUNK_COORDINATOR)
                        waitMediaIdle()
                    }
                }
            },
        )
    }
    private val chunkControllerValue: ChunkTtsController
        get() = chunkController.value

    private val currentLocatorState = MutableStateFlow(Locator(href = Url("/")!!, mediaType = MediaType.XHTML))
    val currentLocatorFlow = currentLocatorState.asStateFlow()

    private val preparedLocatorState = MutableStateFlow<Locator?>(null)

    private val playbackPositionState = MutableStateFlow(0L)

    private val timerManager = TimerManager(scope)

    private val loopModeState = MutableStateFlow(TtsLoopPlaybackMode.OFF)
    val loopModeFlow = loopModeState.asStateFlow()

    private val offlineDownloadState = MutableStateFlow(OfflineModelDownloadDTO())
    private val offlineDownloadFlow = offlineDownloadState.asStateFlow()

    private val mutex = Mutex()

    private val offlineModelState = MutableStateFlow(ResetIvState())

    private var voicePlanState = MutableStateFlow(PlaybackState())
    private val voicePlanFlow = voicePlanState.asStateFlow()

    private val offlineVoicesState  = MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>(emptyList())

    private val selectedVoiceFlow = combine(
        voicePlanFlow,
        offlineModelState,
        offlineDownloadFlow,
        offlineVoicesState
    ) { selectedVoice, multiRole, offlineModelState, offlineVoice ->
        if (multiRole.selectedVoice.id == VoiceItem.Cloud.ONLINE_VOICE_ID) {
            return@combine VoiceItem.Cloud
        } else if (multiRole.selectedVoice.id == VoiceItem.Offline.OFFLINE_VOICE_ID) {
            return@combine VoiceItem.Offline(
                source = offlineModelState.source,
                compatibility = offlineModelState.compatibility,
                model = offlineModelState.currentModel,
                request = offlineModelState.currentRequest,
                status = offlineModelState.status,
                availableVoices = offlineVoice
            )
        } else if (selectedVoice.id.isNullOrBlank()) {
            return@combine VoiceItem.None
        } else {
            val localVoiceId = multiRole.selectedVoice.id ?: ""
            // Example: "en-US-x-voice" splits at index 2 and gives the locale "en"; an id starting
            // with '-' has index 0 and falls to the underscore rule.
            val splitIndex = localVoiceId.indexOf('-')
            val localVoiceLocale = when {
                splitIndex > 0 -> Locale.forLanguageTag(localVoiceId.substring(0, splitIndex))
                // Keep compatibility with legacy voice ids encoded as underscore.
                // Only treat `_` as locale separator when the prefix is a valid BCP47 locale tag.
                else -> localVoiceId.indexOf('_').let { legacySplitIndex ->
                    if (legacySplitIndex > 0) {
                        // Example: "en_US_voice" gives the candidate "en". Locale.forLanguageTag
                        // does not throw on malformed tags, so English is used only when the id
                        // has no underscore past index 0.
                        val candidate = localVoiceId.substring(0, legacySplitIndex)
                        runCatching { Locale.forLanguageTag(candidate) }.getOrNull() ?: Locale.ENGLISH
                    } else {
                        Locale.ENGLISH
                    }
                }
            }
            return@combine VoiceItem.LocalVoiceItem(
                voice = selectedVoice,
                locale = localVoiceLocale
            )
        }
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        VoiceItem.None,
    )


    private lateinit var localeState: MutableStateFlow<Locale?>

    private val multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)

    private val previewState = MutableStateFlow<MultiRolePlanAction?>(null)
    private var availableVoices: Set<out Voice>? = null

    private val selectedVoiceState = MutableStateFlow<Voice?>(null)

    private fun currentVoice(): Voice? {
        return selectedVoiceState.value
    }

    private val animationStartedState = MutableStateFlow(false)

    private val speechRateState = MutableStateFlow(1.0f)

    private val initialized = AtomicBoolean(false)

    private val activeNavigator: TtsNavigator<a1_2, AndroidTtsPreferences, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>?
        get() = mediaService.session.value?.androidTtsNavigator

    @Suppress("UNCHECKED_CAST")
    private val MediaService.Session.androidTtsNavigator: TtsNavigator<a1_2, AndroidTtsPreferences, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>?
        get() = navigator as? TtsNavigator<a1_2, AndroidTtsPreferences, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>

    private fun isPendingSyncObserved(
        pendingSync: MultiRolePlanAction,
        observedPlan: MultiRoleVoicePlanSummary?,
    ): Boolean {
        return when (pendingSync) {
            // A pending Clear counts as observed only once no plan is selected.
            MultiRolePlanAction.Clear -> observedPlan == null
            is MultiRolePlanAction.Select ->
                observedPlan?.planType == pendingSync.planType && observedPlan?.planId == pendingSync.planId
        }
    }

    private fun findPlanSummary(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? {
        val value = calveViaState().value
        return when (planType) {
            // ROLES and NONE never have a summary, so selecting them clears the multi-role plan
            // state.
            MultiRolePlanType.ROLES, MultiRolePlanType.NONE -> null
            // The smart plan matches only when its id equals the requested one.
            MultiRolePlanType.SMART -> value.smartPlan?.takeIf { it.planId == planId }
            MultiRolePlanType.CUSTOM -> value.customPlans.firstOrNull { it.planId == planId }
        }
    }

    private fun resolvePlaybackMode(): TtsPlaybackMode {
        // Remote chunk mode takes priority over the voice-based resolution below.
        if (shouldUseRemoteChunk()) {
            return TtsPlaybackMode.REMOTE_CHUNK
        }
        // Anything that is neither a local nor an offline voice, including None, counts as remote.
        val isRemoteVoice = selectedVoiceFlow.value !is VoiceItem.LocalVoiceItem &&
            selectedVoiceFlow.value !is VoiceItem.OfflineVoiceItem
        val isOfflineVoice = selectedVoiceFlow.value is VoiceItem.OfflineVoiceItem
        return navigatorProvider.resolve(
            false,
            isRemoteVoice,
            isOfflineVoice,
            Reader.isCloudTtsAvailable(),
            Reader.isChunkTtsAvailable(),
        )
    }

    // Ignores calls that arrive within 500 ms of the last accepted one.
    private fun isWithinDebounceWindow(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Example: accepted at 1000 ms, then calls at 1300 ms and 1499 ms are ignored and one at
        // 1500 ms is accepted.
        if (currentTimeMillis - lastUpdateTime < 500L) {
            return true
        }
        // Only an accepted call moves the window, so repeated ignored calls do not push it later.
        lastUpdateTime = currentTimeMillis
        return false
    }

    private fun resolveDefaultLocale(supportedLocales: List<Locale>): Locale {
        val locale = preferredLocale()
        val fallbackLocale = publicationLocale()
        return if (isLocaleSupported(locale, supportedLocales)) {
            normalizeLocale(locale)
        } else if (isLocaleSupported(fallbackLocale, supportedLocales)) {
            normalizeLocale(fallbackLocale)
        } else {
            // English is the final fallback when neither the preferred nor the publication locale
            // is supported.
            Locale.ENGLISH
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun availableVoiceSet(): Set<Voice>? {
        return availableVoices as Set<Voice>?
    }

    // Same position when the locators are equal, or share the href and either the
    // non-blank text or the css selector.
    private fun isSameUtterancePosition(current: Locator, prepared: Locator?): Boolean {
        if (prepared == null) {
            return false
        }
        if (current == prepared) {
            return true
        }
        // Different hrefs never match, even with equal text or selector.
        if (current.e() != prepared.e()) {
            return false
        }
        // Blank text counts as missing, so two locators with only blank text never match on text
        // alone.
        val currentText = current.h().e().let { if (it.isNullOrBlank()) null else it }
        val preparedText = prepared.h().e().let { if (it.isNullOrBlank()) null else it }
        val sameText = currentText != null && currentText == preparedText
        val currentSelector = current.f().e()["cssSelector"] as? String
        val preparedSelector = prepared.f().e()["cssSelector"] as? String
        val sameSelector = currentSelector != null && currentSelector == preparedSelector
        return sameText || sameSelector
    }

    private fun resolvePlayLocator(fallbackLocator: Locator): Pair<Locator, String> {
        // When no utterance position exists, the caller's locator is used and logged as the source
        // "fallbackLocator".
        val pair = utterancePosition() ?: (fallbackLocator to "fallbackLocator")
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_RESOLVE source=${pair.second}, fallback=${fallbackLocator.toJSON()}, resolved=${pair.first.toJSON()}"
        )
        return pair
    }

    private fun selectedPlanSummary(plans: MultiRoleVoicePlans): MultiRoleVoicePlanSummary? {
        val snapshot = CalveViaSnapshot(
            true,
            smartPlan = plans.smartPlan,
            customPlans = plans.customPlans ?: emptyList(),
        )
        return findSelectedPlan(snapshot, plans.selected)
    }

    // Returns true when the same locator was requested again within 500 ms.
    private fun isRepeatedLocatorRequest(locator: Locator): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val last = lastLocatorPosition
        // Example: the same locator at 1000 ms and again at 1400 ms is a repeat; at 1600 ms it is
        // accepted and the timestamp moves on.
        if (last != null && last.first == locator && currentTimeMillis - last.second < 500L) {
            return true
        }
        // The timestamp is stored only for accepted requests, so a burst of repeats cannot keep
        // extending the window.
        playbackPositionState.value = currentTimeMillis
        lastLocatorPosition = locator to currentTimeMillis
        return false
    }

    private fun restartChunkSessionForChapterPolicy() {
        // Only a remote chunk session depends on the chapter policy, so other modes are left
        // untouched.
        if (resolvePlaybackMode() == TtsPlaybackMode.REMOTE_CHUNK && chunkNavigator() != null) {
            // A restart keeps playing only if playback was already running or preparing; a paused
            // reader stays paused.
            val shouldAutoPlay = isPlaying() || isPreparing()
            scope.launch {
                restartSession(shouldAutoPlay, true)
            }
        }
    }

    private fun applyDefaultLocale(supportedLocales: List<Locale>) {
        // A locale the user locked is never overwritten, and an empty supported list leaves the
        // current locale unchanged.
        if (!localeLocked && supportedLocales.isNotEmpty()) {
            val locale = resolveDefaultLocale(supportedLocales)
            // localeState is lateinit, so this throws if it runs before localeState is assigned.
            localeState.value = locale
        }
    }

    private fun restartLoopPlayback(reason: String): Boolean {
        // Without active loop bounds the caller's normal end-of-playback handling applies.
        val bounds = activePlayback ?: return false
        if (loopModeState.value == TtsLoopPlaybackMode.OFF) {
            return false
        }
        // A second end-of-loop signal while a restart is in flight returns true without seeking
        // again, so one loop end cannot start two restarts.
        if (loopRestarting) {
            return true
        }
        loopRestarting = true
        ReaderLogger.debug(
            "TtsViewModel",
            "restart loop playback reason=$reason mode=${bounds.mode}, start=${bounds.start.toJSON()}"
        )
        // When seeking inside the current session is not possible, the whole session is rebuilt
        // from the loop start with auto-play on.
        if (!seekToLoopStart(bounds.start)) {
            ReaderLogger.debug("TtsViewModel", "loop seek unavailable, rebuild playback session")
            launchPlayback(bounds.start, true)
        }
        return true
    }

    private fun updateMultiRolePlan(planType: MultiRolePlanType, planId: String) {
        multiRolePlanState.value = findPlanSummary(planType, planId)
    }

    private fun launchPlayback(locator: Locator, autoPlay: Boolean) {
        // The old session and locator are dropped before the new locator is recorded, so the stop
        // cannot clear the locator just set.
        stopPlayback(keepLocator = false, keepSession = false)
        preparedLocatorState.value = locator
        playbackJob = scope.launch {
            playFromLocator(locator, autoPlay)
        }
    }

    private suspend fun restartSession(
        autoPlay: Boolean,
        forceAutoPlayForCurrentSelection: Boolean,
    ): Boolean {
        val position = utterancePosition()
        // Without an utterance position there is nothing to resume from, so the restart is skipped
        // and reports false.
        if (position == null) {
            ReaderLogger.debug(
                "TtsViewModel",
                "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=" +
                    "$forceAutoPlayForCurrentSelection, skipped_no_utterance_position"
            )
            return false
        }
        val (locator, source) = position
        ReaderLogger.debug(
            "TtsViewModel",
            "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=" +
                "$forceAutoPlayForCurrentSelection, source=$source, resumeLocator=${locator.toJSON()}"
        )
        val currentRemote = selectedVoiceFlow.value !is VoiceItem.LocalVoiceItem &&
            selectedVoiceFlow.value !is VoiceItem.OfflineVoiceItem
        // A forced restart keeps the caller's autoPlay even for a remote voice; otherwise a remote
        // voice never auto-plays on restart.
        val shouldAutoPlay = if (forceAutoPlayForCurrentSelection) {
            autoPlay
        } else {
            autoPlay && !currentRemote
        }
        // When playFromLocator fails, onSessionResumed is skipped and false is returned, so no
        // resumed state is reported.
        if (!playFromLocator(locator, shouldAutoPlay)) {
            return false
        }
        onSessionResumed()
        ReaderLogger.debug(
            "TtsViewModel",
            "VOICE_RESTART source=$source currentRemote=$currentRemote, shouldAutoPlay=$shouldAutoPlay, resumed=true"
        )
        mediaService.session
            .map { it != null }
            .first { it }
        return true
    }
}
