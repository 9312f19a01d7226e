package com.solviria.app.reader.tts

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.log.ReaderLogger
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.widget.voice.ShortStoryExportServiceUiState
import com.solviria.reader.nativ.online.OnlineBookSource
import feature.emotion.EmotionEnhancementState
import initdata.OnlineReadingSource
import initdata.PreparedCacheSource
import initdata.PublicationHolder
import initdata.TtsReadingSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import java.util.Locale
import kotlin.time.Duration.Companion.seconds

@OptIn(ExperimentalReadiumApi::class, ExperimentalCoroutinesApi::class)
class TtsViewModel private constructor(
    private val scope: CoroutineScope,
    val publication: Publication,
    private val bookId: String,
    private val navigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>,
    val remoteNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, TtsEngineError, AndroidTtsEngine.Voice>?,
    val offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice>?,
    private val mediaService: MediaServiceFacade,
    private val preferencesEditor: PreferencesEditor<AndroidTtsPreferences>,
    private val menuExpandStateFlow: StateFlow<Boolean>,
    private val currentPageLocatorFlow: StateFlow<Locator>,
    private val moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState>,
    private val ttsSessionKey: String,
    private val bookFilePath: String?,
    val isPreparedCache: Boolean,
    val isOnline: Boolean,
    val onlineBookSource: OnlineBookSource?,
    val initTtsProgressLocatorSource: LocatorSource?,
) : j_2.b_2, ShortStoryExportServiceUiState {

    sealed class Event {

        class OnError(val error: TtsError) : Event()

        class OnUnsupportedLanguage(val language: Language) : Event()

        data object OnNoReadableContent : Event()

    }

    /**
     * The unlimited buffer means sending an event never suspends and no event is dropped while
     * nobody collects.
     */
    private val eventChannel: Channel<Event> = Channel(Channel.UNLIMITED)
    private val locatorFlow = currentPageLocatorFlow.state(scope)

    val players = navigatorFactory.ttsNavigator?.players
        ?.state(scope, listOf())

    private var localeState = MutableStateFlow<Locale?>(null)
    private val loopModeFlow = mediaService.loopModeFlow
    private val autoPlayState = MutableStateFlow(false)
    private var lastUpdateTime = 0L


    fun play() {
        // The error state has to be captured before setPauseUiState below overwrites the export
        // phase.
        val transitionFromError = exportServiceUiStateManager.exportUiStateFlow.value.phase == ShortStoryExportPhase.Error

        exportServiceUiStateManager.setPauseUiState()

        // 播放时清空之前的 Loading 提示
        uiEventFlow.value = null

        scope.launch {
            if (transitionFromError) {
                // Coming out of the Error phase, playback waits until the previous transition is
                // idle before it starts again.
                waitForPlaybackTransitionIdle()
            }
            // A fixed 350 ms pause comes before navigator.play(), and the media session is
            // activated only after play() has been called.
            delay(350L)
            navigator.play()
            activateMediaSession("play")
        }

    }

    suspend fun handlePlayClick() {

    }

    /**
     * True only when the first metadata language is non-blank and starts with "zh", for example
     * "zh" or "zh-CN".
     */
    private val isChinese4Ai = !publication.metadata.languages.firstOrNull().isNullOrBlank() && publication.metadata.languages.firstOrNull()?.startsWith("zh") == true

    fun onContentTap() {
        scope.launch {

        }
    }

    suspend fun prepareTtsNavigatorIfNeeded(): OnlineResult<*> {
        // Navigators that are not a TtsNavigator report success with Skipped and are not prepared.
        val nav = when (navigator) {
            is TtsNavigator<*, *, *, *, *> -> navigator as TtsNavigator<a1_2, AndroidTtsPreferences, x0_2, *, AndroidTtsEngine.Voice>
            else -> return OnlineResult.Success(a1_2.Skipped)
        }
        // An already prepared navigator skips prepare() and only refreshes state without clearing
        // warnings.
        if (nav.isPrepared.value) {
            return tryUpdateState(false)
        }
        nav.prepare()
        // Waits at most 25 s. On timeout the result is false, and both outcomes still go through
        // tryUpdateState; only the clearWarning flag differs.
        val prepareResult = withTimeoutOrNull(TTS_PREPARE_TIMEOUT_MS) {

            true
        } ?: run {


            false
        }

        if (prepareResult) {

            return tryUpdateState(true)
        }
        return tryUpdateState(false)

    }

    override fun onLoadSuccess() {
        scope.launch { tryUpdateState(false) }
    }

    override fun onLoadFailed(error: String?) {
        println("[TTS_FLOW] readium onError=$error")
    }

    suspend fun updateExportGuideModalUiState(show: Boolean) {

    }

    private suspend fun tryUpdateState(clearWarning: Boolean): OnlineResult<Unit> {

        val isSupported = isTtsLanguageAvailable(context, navigator.voices, publication)
        if (isSupported) {
            // Highlights are enabled only when the language is supported and the navigator is
            // already prepared.
            if(navigator.isPrepared.value == true){
                logProgressBottomBar { "TTS是ready，尝试启用高亮" }
                navigator.enableHighlights()

            }

        } else {
            logProgressBottomBar { "TTS是notReady" }

        }
        return OnlineResult.Success(Unit)
    }


    suspend fun ensureVoicesInitialized() {
        try {
            getInstalledVoices()
        } catch (e: Exception) {

        }
    }

    /**
     * True only if some book language, with the country dropped, is both among the context's
     * accepted languages and spoken by at least one installed voice. An empty voice set always
     * gives false. A failure reading acceptedLanguages counts as no supported languages.
     */
    private fun isTtsLanguageAvailable(context: Context, voices: Set<AndroidTtsEngine.Voice>, publication: Publication, ): Boolean {
        if (voices.isEmpty()) {
            return false
        }
        val supported = runCatching { context.acceptedLanguages }.getOrDefault(emptyArray())
            .map { Language(it).normalizedWithoutCountry }
            .toSet()
        val bookPrimary = publication.metadata.languages.firstOrNull()
            ?.let { Language(it).normalizedWithoutCountry }

        // A linked set keeps the publication language first and drops the primary metadata
        // language when the two are the same.
        val candidates = linkedSetOf<Language>().apply {
            add(publication.languageWithoutCountry)
            bookPrimary?.let { add(it) }
        }
        return candidates.any { candidate ->
            candidate in supported && voices.any { voice ->
                voice.language.normalizedWithoutCountry == candidate
            }
        }
    }
    private val readiumLanguageCache = mutableMapOf<String, String>()

    fun fetchReadableTextSignature(startPosition: List<Int>): String? {
        // Any failure while building or reversing the CFI gives null rather than throwing.
        val cfiSignature = runCatching {
            Cfi(startPosition)
                .reverse()
                .withoutCharOffset(true)
                .toString()
        }.getOrNull()
        return cfiSignature
    }

    fun calculateProgressionByFetchContentTextParser(currentLocator: Locator): Double {
        val cfi = currentLocator.cfi ?: return 0.0
        // Removing every "/4/" segment gives the second path that calculateProgression receives. A
        // locator without a CFI gives progression 0.0.
        val cfiReverse = cfi.replace("/4/", "/")
        val progression = calculateProgression(cfi, cfiReverse)
        if (progression >= 0.0) println("[TTS_Progress] [Locator] $cfi 选择稳健CFI进度计算器, 进度 =$progression")
        return progression
    }

    override fun onSettingsChanged(metadata: OptimizationProgressBottomBarMetaData) {
        scope.launch {
            logProgressBottomBar { "已修改, 更新优化文件到数据库" }

        }
    }
    private fun attachBridgeListener(bridge: AppReaderBridge) {
        bridge.setSettingsListener(this)
    }



    private var tempUiState = MutableStateFlow<Any?>(null)
    private var _onlineFlow = MutableStateFlow<Any>(true)

    @Composable
    fun rememberStateMachine() {
        val networkFlow by bridge.onlineFlow.collectAsState()
        val activeVoices = navigator.voices.map { availableVoices ->
            availableVoices.filter(it.language::equalsLanguage)
        }
        when {
                activeVoices.isEmpty() -> Loading(TtsInitializeProgress.NoAvailableVoices)
        }
    }

    fun viewModelFactory2(){

    }

    val increasePreparePreset : PlaybackPreparePreset? = null
    private suspend fun go(){
        var attempt = 1
        // Up to two attempts are allowed unless the preset turns off retrying without a manual
        // voice. When offline, the condition stays true regardless of the attempt count.
        while (attempt <= (if (increasePreparePreset?.preferRetryWithoutManualVoice != false) 2 else 1) || !isOnline) {
            try {

                break
            } catch (e: Exception) {
                // The preset and its retryAttempts are force-unwrapped here, so with a null preset
                // a failed attempt throws NullPointerException instead of the original exception.
                if (attempt >= increasePreparePreset?.retryAttempts!!) {
                    throw e
                }
                attempt++
            }
        }
    }



    private fun enableHighlightForPageTurn() {
        // Up to 10 attempts, 60 ms apart, wait for the navigator to be ready before highlights are
        // enabled after a page turn.
        enableHighlightAfterNavigatorReady(
            remainingAttempts = 10,
            delayMs = HIGHLIGHT_ENABLE_DELAY_MS,
            source = "page_turn"
        )
    }


    fun activate() {

    }

    fun release() {

    }

    /* 定时器 & 休眠 & 自动关闭 */
    val sleepTimerMode = MutableStateFlow<SleepMode>(SleepMode.Off)

    /**
     * flatMapLatest cancels the previous inner flow on every mode change, so only one ticker runs
     * at a time.
     */
    val playtime = sleepTimerMode.flatMapLatest { sleepTimer ->
        if (sleepTimer is SleepMode.End) {
            // For End the flow emits once, the remaining milliseconds at subscription time. It
            // does not tick, so collectors see a fixed value until the mode changes again.
            flowOf(sleepTimer.end - System.currentTimeMillis())
        } else {
            flow {
                // Elapsed-time ticker used for every mode except End: it emits once per second
                // without stopping, and the value is lastUpdateTime minus now, in whole seconds.
                // It goes negative once lastUpdateTime has passed and starts near minus the epoch
                // time while lastUpdateTime is still 0.
                while (true) {
                    val now = System.currentTimeMillis()
                    emit((lastUpdateTime - now) / 1000)
                    delay(1.seconds)
                }
            }
        }
    }.state(scope, 0L)

    /**
     * Splits the remaining time until lastUpdateTime into hours, minutes and seconds. For example,
     * 3,725,000 ms gives [1, 2, 5]. It returns [0, 0, 0] when no timer deadline was ever set.
     * After the deadline passes, the parts come out negative.
     */
    fun timeRemaining(): ArrayList<Int> {
        val time = lastUpdateTime
        if(time == 0L) return arrayListOf(0, 0, 0)
        val remaining = time - System.currentTimeMillis()
        val totalSeconds = remaining / 1000

        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        val time2 = ArrayList<Int>(3)
        time2.add(hours.toInt())
        time2.add(minutes.toInt())
        time2.add(seconds.toInt())
        return time2
    }

    var timerJob: kotlinx.coroutines.Job? = null
    fun updateTimer(mode: SleepMode) {


        val durationMillis = when (mode) {
            is SleepMode.Off -> 0L
            is SleepMode.Minutes -> mode.minutes * 60_000L
            is SleepMode.Chapter -> 1800_000L // 30mins
            is SleepMode.End -> 0L
        }

        sleepTimerMode.value = mode

        when (mode) {
            is SleepMode.Off -> { timerJob?.cancel() }
            is SleepMode.Minutes -> {
                timerJob?.cancel()
                val targetTime = System.currentTimeMillis() + durationMillis
                // The stored deadline is one minute past the real target. timeRemaining and
                // playtime therefore count down to targetTime + 60 s. With a 10-minute timer that
                // shows about 11:00 at the start.
                lastUpdateTime = targetTime + 60_000L

                timerJob = this@TtsViewModel.scope.launch {
                    // The mode changes to End right away, which switches playtime to its
                    // single-value End branch.
                    sleepTimerMode.value = SleepMode.End(targetTime)
                    var gottem = false
                    var isEnd = true
                    // The loop body runs only when the target time has already passed at the
                    // moment of the check. If targetTime is still in the future, the loop is
                    // skipped, isEnd stays true and the mode returns to Off immediately.
                    while (targetTime - System.currentTimeMillis() <= 0) {
                        if(autoPlayState.value) gottem = true

                        autoPlayState.value = false
                        play()
                        // gottem survives only if auto-play was on and playback is running after
                        // play(). isPlay.first() suspends until that flow emits a value.
                        if(!isPlay.first()) gottem = false
                        isEnd = gottem
                        if(gottem)  break

                        // Retries once a minute until an attempt sets gottem, which breaks out of
                        // the loop.
                        delay(60_000L)
                    }
                    if(isEnd){
                        // The mode and job are cleared on the main dispatcher so observers of
                        // sleepTimerMode see the reset there. This happens only when the last
                        // attempt left isEnd true.
                        withContext(Dispatchers.Main){
                            sleepTimerMode.value = SleepMode.Off
                            timerJob = null
                        }
                    }


                }
            }
            is SleepMode.Chapter  -> {
                timerJob?.cancel()
                timerJob =
                    scope.launch {
                        // Waits for the init progress session and finishes it, if there is one,
                        // before turning the timer off.
                        initProgressSession.await()?.finish()
                        sleepTimerMode.value = SleepMode.Off
                        timerJob = null
                    }
            }
            is SleepMode.End -> { timerJob?.cancel() }
        }
    }



    private val exportServiceUiStateManager = ShortStoryExportServiceUiStateManager()

    override val exportUiStateFlow: StateFlow<ShortStoryExportUiState> = exportServiceUiStateManager.exportUiStateFlow

    override fun setIdleUiState() = exportServiceUiStateManager.setIdleUiState()

    override fun setIntentHandlingState(title: String?) = exportServiceUiStateManager.setIntentHandlingState(title)

    override fun setPreparingUiState(message: String?) = exportServiceUiStateManager.setPreparingUiState(message)
    override fun setTtsGenerationUiState(currentChapterIndex: Int, totalChapterCount: Int) = exportServiceUiStateManager.setTtsGenerationUiState(currentChapterIndex, totalChapterCount)
    override fun markButtonUiStateChanged() = exportServiceUiStateManager.markButtonUiStateChanged()
    override fun setPauseUiState() = exportServiceUiStateManager.setPauseUiState()

    private fun stopLoopPlayback(){

    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )
    private sealed interface MultiRolePlanAction {
        data object Clear : MultiRolePlanAction
        data class Select(
            val planType: MultiRolePlanType,
            val planId: String
        ) : MultiRolePlanAction
    }
    sealed interface PlaybackStart {
        data class PlayFromLocator(val targetLocator: Locator) : PlaybackStart
        data class ResumeOrStart(val fallbackLocator: Locator) : PlaybackStart
    }


    companion object Factory  {

        private const val TTS_PREPARE_TIMEOUT_MS = 25_000L
        private const val HIGHLIGHT_ENABLE_DELAY_MS = 60L

        fun create(
            viewModelScope: CoroutineScope,
            readerInitData: PublicationHolder,
            menuExpandStateFlow: StateFlow<Boolean>,
            currentPageLocatorFlow: StateFlow<Locator>,
            moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState>,
            bookFilePath: String?,
            initTtsProgressLocatorSource: LocatorSource?,
        ):TtsViewModel? {
            ReaderLogger.error("TtsViewModel","readerInitData: $readerInitData")

            // A view model is created only for a TTS reading source that has TTS init data.
            // Otherwise the cause is logged and null is returned.
            if(readerInitData is TtsReadingSource && readerInitData?.ttsInitData != null){

                val publication = readerInitData.publication
                val bookId = readerInitData.ttsInitData.bookId
                val navigatorFactory = readerInitData.ttsInitData.navigatorFactory
                val mediaService = readerInitData.ttsInitData.mediaService
                val remoteNavigatorFactory = readerInitData.ttsInitData.remoteNavigatorFactory
                val offlineNavigatorFactory = readerInitData.ttsInitData.offlineNavigatorFactory
                val preferencesEditor = readerInitData.ttsInitData.preferencesEditor
                val ttsSessionKey = readerInitData.ttsInitData.ttsSessionKey

                // Online mode and the prepared-cache flag come from the source's type. The online
                // book source is read only in online mode.
                val isOnlineMode = readerInitData is OnlineReadingSource
                val onlineBookSource = if(isOnlineMode) (readerInitData as OnlineReadingSource).onlineBookSource else null
                val isPreparedCache = readerInitData is PreparedCacheSource


                val vm= TtsViewModel(
                    viewModelScope,
                    publication,
                    bookId,
                    navigatorFactory,
                    remoteNavigatorFactory,
                    offlineNavigatorFactory,
                    mediaService,
                    preferencesEditor,
                    menuExpandStateFlow,
                    currentPageLocatorFlow,
                    moreMenuEmotionEnhancementUiStateFlow,
                    ttsSessionKey,
                    bookFilePath,
                    isPreparedCache,
                    isOnlineMode,
                    onlineBookSource,
                    initTtsProgressLocatorSource,
                )
                // Loop playback is stopped on every new instance before it is returned.
                vm.stopLoopPlayback()
                return vm
            }else{
                ReaderLogger.debug("TtsViewModel","readerInitData:null->readerInitData=$readerInitData")
                if (readerInitData is TtsReadingSource) {
                    ReaderLogger.debug("TtsViewModel","readerInitData:null->ttsInitData=${readerInitData.ttsInitData}")
                }

                return null

            }


        }



    }


}
