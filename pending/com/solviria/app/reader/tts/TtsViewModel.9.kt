package com.solviria.app.reader.tts

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import app.log.ReaderLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.BackgroundTextToSpeech
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class TtsViewModel : j_2.b_2, TtsMenuStateListener {
    // 语音预览播放控制器
    private val previewController by lazy {
        // Created lazily because scope is lateinit and must be assigned before the first access to
        // the preview controller.
        SsmlPreviewPlaybackController(BaseApp.getInstance(), scope)
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    /**
     * Each read goes through the lazy session, so the use case is created on first use and reused
     * after that.
     */
    private val getMultiRoleVoicePanelUseCase: MultiRoleVoicePanelUseCase
        get() = lazyTtsSession.value

    private lateinit var scope: CoroutineScope

    private var pendingJob: Job? = null

    private lateinit var speechRateState: MutableStateFlow<Float>
    private lateinit var multiRolePlanState: MutableStateFlow<MultiRoleVoicePlanSummary>
    private lateinit var lazyTtsSession: Lazy<MultiRoleVoicePanelUseCase>
    private lateinit var currentLocatorState: MutableStateFlow<Locator?>
    private lateinit var availableFlow: StateFlow<Boolean>
    private lateinit var emotionEnhancementEnabledFlow: StateFlow<Boolean>
    private lateinit var chapterLocatorFlow: StateFlow<Locator?>
    private lateinit var searchLocatorFlow: Flow<Locator?>
    private lateinit var publication: Publication
    private var loadJob: Job? = null
    private lateinit var navigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>

    private lateinit var remoteNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, TtsEngineError, AndroidTtsEngine.Voice>

    private lateinit var offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice>

    private var lastLocator: Locator? = null

    private lateinit var locatorFlow: StateFlow<Locator?>

    private var isPaused = false

    private var suppressLoopBoundaryAutoStop = false

    private var isPlaying = false

    private lateinit var playingState: MutableStateFlow<Boolean>

    private val isSsmlEnabled: Boolean
        get() = emotionEnhancementEnabledFlow.value

    /**
     * 获取当前预览播放进度
     */
    private fun getCurrentProgress(): Double? = currentPreviewSession?.pitch?.value

    private fun updateCurrentLocator(locator: Locator) {
        currentLocatorState.value = locator
    }

    companion object {

        private fun isSessionPresent(session: MediaService.Session?): Boolean = session != null

    }

    private fun observeLegacyStopAfterChapter() {
        chapterLocatorFlow.filterNotNull().onEach { locator ->
            val stopChapterId = stopAfterChapterId ?: return@onEach
            // Skipped while not playing, and in REMOTE_CHUNK mode, so this older chapter-end stop
            // only acts on other playback modes.
            if (!playingState.value || playbackMode == TtsPlaybackMode.REMOTE_CHUNK) return@onEach

            // 进入了新的章节时停止朗读
            if (ChunkNavigationUtils.chapterTargetOf(locator) != stopChapterId) {
                // The resume position is recorded before pausing, so a later resume starts at the
                // first locator of the new chapter.
                resumeAt(locator)
                mediaService.pauseReadAloud()
            }
        }.launchIn(scope)
    }

    private fun observeLoopPlaybackBoundary() {
        searchLocatorFlow.filterNotNull().onEach { current ->
            if (isPlaying) {
                isPaused = false
                createPlaybackNavigator(current, "manual_navigation")
                return@onEach
            }

            val navigator = playbackNavigator ?: return@onEach
            // Returning to the navigator's start locator during active playback clears the
            // auto-stop suppression flag again.
            if (isPlaybackActive && isSameLocator(current, navigator.startLocator)) {
                suppressLoopBoundaryAutoStop = false
            } else if (!isPlaybackActive && navigator.isOutOfBounds(current)) {
                isVoiceSupported("scope_boundary")
            }
        }.launchIn(scope)
    }

    /**
     * 异步初始化 TTS 引擎并读取系统语音
     */
    private fun startAndroidTtsVoiceInitialization() {
        // Voice loading runs in the view model's scope, so it is cancelled together with that
        // scope.
        scope.launch {
            var tts: BackgroundTextToSpeech? = null
            try {
                val ttsAdapter =
                    BackgroundTextToSpeech.j(BaseApp.getInstance())
                        ?: return@launch

                tts = ttsAdapter
                val systemVoices =
                    ttsAdapter.J()
                ReaderLogger.d(
                    "TtsViewModel",
                    "startAndroidTtsVoiceInitialization:voices=$systemVoices"
                )
                availableVoices = systemVoices
                applyVoices(systemVoices)
                val localDefaultVoice =
                    ttsAdapter.u()
                // The local default voice is published even when it is null, so observers see the
                // latest value reported by the engine.
                _localDefaultVoiceFlow.value =
                    localDefaultVoice
                // 仅在尚未选中语音时采用晚到的本地默认语音
                if (localDefaultVoice != null && currentSelectedVoiceFlow.value == null ) {
                    val languageCode =
                        AndroidTtsEngine.f(
                            localDefaultVoice,
                            systemVoices
                        )
                    val lateLocalVoiceItem = loadOfflineVoice(
                        voicesItem.value,
                        languageCode,
                        "LocalDefaultLate"
                    )
                    // If no offline voice item matches the derived language code, the selection
                    // and the active state are left unchanged.
                    if (lateLocalVoiceItem != null) {
                        currentSelectedVoiceFlow.value = lateLocalVoiceItem
                        setTtsActive(true)
                        ReaderLogger.d(
                            "TtsViewModel",
                            "currentSelectedVoiceChange lateLocalDefault:$lateLocalVoiceItem"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic Exception handler so coroutine cancellation still
                // propagates instead of being logged as a voice-initialization failure.
                throw e
            } catch (e: Exception) {
                ReaderLogger.e(
                    "TtsViewModel",
                    "startAndroidTtsVoiceInitialization:exception",
                    e
                )
            } finally {
                // The adapter is closed on every exit path: normal completion, a logged exception,
                // or cancellation. It stays null, and nothing is closed, when creation returned
                // null.
                tts?.close()
            }
        }
    }
}
