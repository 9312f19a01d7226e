/*
 * Adapts a remote speech-synthesis SDK, driven through the SynthesizeState singleton, to Readium's
 * TtsEngine contract. The companion invoke configures the SDK, loads the remote voice list and
 * builds the engine. The constructor's init blocks then register this object as the SDK's speak
 * listener, start synthesis and apply the initial settings. Readium pushes text in through enqueue
 * and prefetch, and the SDK reports back through the SpeakListener callbacks, which are forwarded
 * to one Readium listener tagged with the latest request id. A running total of synthesized but
 * unplayed audio decides when more text is requested, and server errors are retried on a fixed
 * delay schedule before being reported.
 */
package com.solviria.app.reader.tts.remotetts

import android.content.Context
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.tts.TtsSdkConfigurator
import com.solviria.app.reader.tts.TtsStateHolder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.VolumeController
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.util.Language
import playback.SynthesisCallback
import speech.SpeakListener
import synthesis.SynthesisError
import synthesis.SynthesisPacket
import speech.synthesis.SynthesizeState

/**
 * Every SDK callback is reported against requestId, the id from the latest enqueue, and never
 * against the utterance id the SDK supplies. Events for audio queued by earlier calls are
 * therefore attributed to the newest request.
 */
internal class RemoteTtsEngine(
    override val voices: Set<AndroidTtsEngine.Voice>,
    private val initialPreference: AndroidTtsPreferences,
    private val settingsResolver: SettingsResolver,
    private val userId: String?,
    private val deviceId: String?,
    private val hostProvider: () -> String,
    private val portProvider: () -> Int,
    private val speakerEngine: SpeakerEngine
) : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, TtsEngineError, AndroidTtsEngine.Voice>,
    SpeakListener,
    VolumeController {

    /**
     * Maps an utterance id to the millisecond duration of its final synthesized audio. An entry
     * lives from download until that utterance starts playing, so onSpeakStart subtracts exactly
     * what onAudioReceiveInfo added.
     */
    private val cachedMap = mutableMapOf<String, Long>()
    /**
     * Sum of the durations recorded in cachedMap, in milliseconds. It is compared against the
     * 300,000 ms limit in checkNeedPrepare, removeCachedUtterance and enqueue.
     */
    private var cachedDuration: Long = 0
    /**
     * The 5-minute limit is 300,000 ms of audio already synthesized ahead. At or below it, the
     * listener is asked via onReadyForNext to hand over more text to prepare; above it, nothing is
     * requested.
     */
    private fun checkNeedPrepare(logBy: String) {
        val prepareMS = 5 * 60 * 1000L
        val needPrepare = cachedDuration <= prepareMS
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: checkNeedPrepare | source=$logBy | needPrepare=$needPrepare | cachedDuration=$cachedDuration | limit=$prepareMS | requestId=${requestId?.let { it.toString() } ?: "null"}"
        )
        // Nothing is requested before the first enqueue or while no listener is set, since both
        // are null-checked.
        if (needPrepare) {
            requestId?.let {
                listener?.onReadyForNext(it)
            }
        }
    }

    /**
     * Called when an utterance starts playing, so its audio no longer counts as buffered ahead. An
     * id that is absent from the map, including null, changes nothing and is only logged.
     */
    private fun removeCachedUtterance(utteranceId: String?) {
        val removedDuration = cachedMap.remove(utteranceId)
        if (removedDuration != null) {
            ReaderLogger.debug(
                "RemoteTtsEngine",
                "TTS_DEBUG: remove utterance id from cachedMap:$utteranceId, size: ${cachedMap.size}"
            )
            val prepareMS = 5 * 60 * 1000L
            // The re-check runs only if the total stood at or above the limit before subtracting,
            // so a drop across the limit asks for more text. Example: 310,000 ms minus 20,000
            // gives 290,000, which is at or below 300,000, so onReadyForNext fires. Starting from
            // 200,000, no check runs here, and the next download triggers it instead.
            val oldNeedPrepare = cachedDuration >= prepareMS
            cachedDuration -= removedDuration
            if (oldNeedPrepare) {
                checkNeedPrepare("remove")
            }
        } else {
            ReaderLogger.warn(
                "RemoteTtsEngine",
                "TTS_DEBUG: speak utteranceId not in cacheMap"
            )
        }
    }

    /**
     * Drops all buffered-duration bookkeeping. It is used on the SDK's stop, on close, and when
     * enqueue finds the buffered audio does not match what is being spoken.
     */
    private fun resetCachedDuration(byLog: String) {
        cachedDuration = 0
        cachedMap.clear()
        ReaderLogger.warn("RemoteTtsEngine", "TTS_DEBUG: reset cached duration record by:$byLog")
    }

    /**
     * Only pitch is written to the shared voiceBean. Speed is just logged here and is applied per
     * utterance in enqueue through updatePlaySpeed. toInt truncates, so a pitch of 1.5 becomes 1.
     */
    private fun applyPitchAndSpeed(voiceBean: VoiceBean, settings: AndroidTtsSettings) {
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: setupPitchAndSpeed: ${settings.speed}"
        )
        voiceBean.pitchRate = settings.pitch.toInt()
    }

    /**
     * Runs on construction, on every enqueue and on every submitPreferences, and switches the SDK
     * model number only when a voice can be resolved for the chosen language.
     */
    private fun setupVoice(settings: AndroidTtsSettings, utteranceLanguage: Language? = null) {
        // Voice selection uses the utterance language unless settings.overrideContentLanguage is true, in which case
        // it always falls back to the settings language. Region is stripped so voices match on the
        // base language only.
        var language = utteranceLanguage?.removeRegion()
        if (settings.overrideContentLanguage) {
            language = null
        }
        if (language == null) {
            language = settings.language.removeRegion()
        }
        val utteranceLang = if (settings.overrideContentLanguage) null else utteranceLanguage?.removeRegion()

        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG: utterance lang:$utteranceLang")
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: settingsLanguage:${settings.language.removeRegion()}"
        )

        val displayNameOriginal =
            settings.voices[language]
        val displayName = displayNameOriginal?.toString() ?: "null"
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: setupVoice: language:$language, $displayName"
        )
        // An explicit per-language choice in settings.voices wins. Otherwise the first known voice
        // whose base language matches is used. With no match at all, the current model stays
        // untouched.
        val selectedName =
            settings.voices[language.removeRegion()]?.value
                ?: voices.firstOrNull { it.language.removeRegion() == language.removeRegion() }?.id?.value
        if (selectedName != null) {
            val originalName = TtsSdkConfigurator.readModelNumber()

            // The model number is written before the comparison, so the SDK configuration holds
            // the new choice whether or not a restart follows.
            TtsSdkConfigurator.updateModelNumber(selectedName)
            ReaderLogger.debug(
                "RemoteTtsEngine",
                "TTS_DEBUG: setupVoice: now:$selectedName, origin:$originalName"
            )
            // A restart happens only when a previous model was stored and differs from the new
            // one. When the stored name is empty, the new model is just recorded without stopping
            // playback. The restart passes voiceBean, which carries the pitch most recently
            // applied.
            if (originalName.isNotEmpty() && originalName != selectedName) {
                ReaderLogger.debug(
                    "RemoteTtsEngine",
                    "TTS_DEBUG: voice change stop and restart"
                )
                SynthesizeState.stopSpeaking()
                SynthesizeState.startSynthesis(BaseApp.getInstance(), voiceBean)
            } else {
                ReaderLogger.debug(
                    "RemoteTtsEngine",
                    "TTS_DEBUG: voice not change, $selectedName"
                )
            }
        }
    }
    /**
     * Shared voice parameters. The first init block and enqueue copy pitch and volume from it into
     * fresh VoiceBean objects. It is declared above both init blocks because Kotlin runs property
     * initializers and init blocks in source order, and both blocks read it.
     */
    private val voiceBean =
        TtsSdkConfigurator.createDefaultVoiceBean()

    init {
        SynthesizeState.setListener(this)
        // This first start uses sampleRate 0, while enqueue sets sampleRate from
        // TtsStateHolder.currentLevel() for each utterance.
        SynthesizeState.startSynthesis(BaseApp.getInstance(), VoiceBean().apply {
            pitchRate = voiceBean.pitchRate
            volume = voiceBean.volume
            sampleRate = 0
        })
    }

    /**
     * Main-dispatcher scope for delayed retries. close() cancels it, which drops pending retries
     * and leaves the scope unable to run new ones.
     */
    private val coroutineScope = MainScope()
    /**
     * Retry attempts per utterance id. An entry is removed when the limit is reached or when final
     * audio for that id arrives.
     */
    private val retryCounts = mutableMapOf<String, Int>()
    private val maxRetryCount = 5
    /**
     * One delay per attempt, indexed by the current retry count. It has exactly maxRetryCount
     * entries, so indexes 0 to 4 stay in bounds. An utterance that fails every time waits
     * 2+5+10+15+30 = 62 seconds in total before the error is reported.
     */
    private val retryDelays = listOf(
        2000L,  // 2秒
        5000L,  // 5秒
        10000L, // 10秒
        15000L, // 15秒
        30000L  // 30秒
    )

    /**
     * Id of the latest enqueue. Every listener callback is tagged with it, and callbacks that
     * arrive before the first enqueue are dropped because it is still null.
     */
    private var requestId: TtsEngine.RequestId? = null
    /**
     * Holds the resolved settings. It must be initialized before the second init block, which
     * reads it.
     */
    private val settingsState =
        MutableStateFlow(settingsResolver.resolve(initialPreference))

    init {
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: init settings: ${settingsState.value.speed}, ${settingsState.value.pitch}, ${settingsState.value.voices}",
        )
        applyPitchAndSpeed(voiceBean, settingsState.value)
        setupVoice(settingsState.value)
    }

    /**
     * Readium's listener, set or cleared through setListener. Each forward to it is skipped while
     * it is null.
     */
    private var listener: TtsEngine.Listener<TtsEngineError>? = null

    override fun enqueue(requestId: TtsEngine.RequestId, text: String, language: Language?, isForward: Boolean) {
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: speak requestId=$requestId, isForward=$isForward, text=$text"
        )
        this.requestId = requestId
        // When at least 5 minutes of audio is buffered but the SDK is not already speaking this
        // request and text, the buffered audio is treated as belonging elsewhere and its
        // bookkeeping is cleared.
        if (cachedDuration >= 5 * 60 * 1000L && !SynthesizeState.isSpeakingFor(requestId.value, text)) {
            resetCachedDuration("cacheInvalid")
        }
        // Null is passed instead of the language argument, so the voice follows the settings
        // language.
        setupVoice(settings.value, null)
        val originalSpeed = settings.value.speed.toFloat()
        // Speed is read fresh from settings on each call and mapped by TtsSdkConfigurator.
        // Preference changes to speed therefore take effect at the next enqueue.
        val mappedSpeed = TtsSdkConfigurator.updatePlaySpeed(originalSpeed)
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: speak:originalSpeed=$originalSpeed, mappedSpeed=$mappedSpeed"
        )
        // A fresh VoiceBean is built per utterance, so the per-call level is never written into
        // the shared voiceBean.
        val voiceBeanTemp = VoiceBean().apply {
            pitchRate = voiceBean.pitchRate
            volume = voiceBean.volume
            sampleRate = TtsStateHolder.currentLevel()
        }
        SynthesizeState.speakUtterance(text, requestId.value, isForward, voiceBeanTemp)
    }

    /**
     * Reports completion for the latest request, not for an individual SDK utterance.
     */
    override fun onSpeakFinish() {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakFinish")
        requestId?.let {
            val currentRequestId = it
            listener?.onDone(currentRequestId)
        }
    }

    /**
     * Pause and resume from the SDK are only logged; Readium is not notified.
     */
    override fun onSpeakPause() {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakPause")
    }

    override fun onSpeakResume() {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakResume")
    }

    /**
     * Readium's stop pauses the SDK instead of stopping it, so the buffered-duration counts are
     * kept here. Only the SDK's own onSpeakStop resets them.
     */
    override fun stop() {
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: stop() -> pauseSpeaking, requestId=${requestId?.let { it.toString() } ?: "null"}, cachedDuration=$cachedDuration, cachedMapSize=${cachedMap.size}"
        )
        SynthesizeState.pauseSpeaking()
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: tts self stop:" + (requestId?.let { it.toString() } ?: "null")
        )
    }

    override fun onSpeakStop() {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakStop")
        // Clears the buffered durations before reporting the stop, so later downloads count from
        // zero.
        resetCachedDuration("speak stop")
        requestId?.let { listener?.onStop(it) }
    }

    override fun onSpeakBufferingStart() {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakBufferingStart")
        // Buffering start and end map to Readium's waiting and end-waiting callbacks for the
        // current request.
        requestId?.let { listener?.onWaiting(it) }
    }

    override fun onSpeakBufferingEnd() {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakBufferingEnd")
        requestId?.let { listener?.onEndWaiting(it) }
    }

    /**
     * Queues text for synthesis ahead of playback. Its audio duration is counted only once
     * onAudioReceiveInfo receives the final packet.
     */
    override fun prefetch(id: TtsEngine.RequestId, utterance: String) {
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: prepare requestId=$id, text=$utterance"
        )
        SynthesizeState.addText(utterance, id.value, object : SynthesisCallback {
            override fun onSuccess(utteranceId: String) {
                // 准备完成
            }

            // This failure, logged as already existing, is treated as non-fatal. The listener is
            // asked for the next text so prefetching continues.
            override fun onFailure(utteranceId: String) {
                ReaderLogger.error(
                    "RemoteTtsEngine",
                    "TTS_DEBUG: prepare onAlreadyExists utteranceId=$utteranceId, continue!"
                )
                requestId?.let {
                    listener?.onReadyForNext(it)
                }
            }

            // Preparation errors go straight to the listener with a fixed message. Unlike server
            // errors, they are not retried.
            override fun onError(utteranceId: String, code: Int, message: String) {
                ReaderLogger.error(
                    "RemoteTtsEngine",
                    "TTS_DEBUG: prepare onError code=$code, message=$message"
                )
                requestId?.let {
                    listener?.onError(
                        it,
                        TtsEngineError.CauseError(
                            cause = null,
                            message = "语音合成准备失败"
                        )
                    )
                }
            }
        })
    }

    /**
     * Retries a failed server synthesis for the same utterance after a growing delay, and reports
     * the error once the attempts run out. Errors without an utterance or utterance id are
     * ignored.
     */
    override fun onTtsServerError(result: SynthesisError?) {

        val utterance = result?.utterance
        val code = result?.errorInfo

        val utteranceId = utterance?.utteranceId
        if (utterance == null || utteranceId == null) return
        val resultCode = code?.code
        val resultMsg = code?.message
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG:onTtsServerError: result code=$resultCode, result msg=$resultMsg"
        )

        // 获取当前重试次数
        val currentRetry = retryCounts[utteranceId] ?: 0
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG:onTtsServerError: $utteranceId, 当前重试次数: $currentRetry"
        )

        // After five failed attempts (indexes 0 to 4 of retryDelays), the count is dropped and the
        // error is reported to the listener.
        if (currentRetry >= maxRetryCount) {
            ReaderLogger.error(
                "RemoteTtsEngine",
                "TTS_DEBUG:已达到最大重试次数 $maxRetryCount，停止重试"
            )
            retryCounts.remove(utteranceId)
            requestId?.let {
                listener?.onError(
                    it,
                    TtsEngineError.CauseError(cause = null, message = resultMsg?.toString() ?: "")
                )
            }
            return
        }

        // Example: the first error for an utterance has count 0 and waits 2000 ms; the third has
        // count 2 and waits 10000 ms.
        val delayTime = retryDelays[currentRetry]
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG:将在 ${delayTime}ms 后重试，当前重试次数: ${currentRetry + 1}"
        )

        // The new count is stored only after the delay, inside the coroutine. The whole coroutine
        // is cancelled if close() cancels coroutineScope.
        coroutineScope.launch {
            delay(delayTime)
            // 更新重试次数
            retryCounts[utteranceId] = currentRetry + 1

            ReaderLogger.debug(
                "RemoteTtsEngine",
                "TTS_DEBUG:执行第 ${currentRetry + 1} 次重试"
            )
            // The retry is issued through SynthesizeState.removeUtterance with the failed
            // utterance. A non-zero return is only logged and does not add another attempt.
            val resultRetry = SynthesizeState.removeUtterance(BaseApp.getInstance(), utterance)
            if (resultRetry != 0) {
                ReaderLogger.error("RemoteTtsEngine", "TTS_DEBUG:重试失败，错误码: $resultRetry")
            }
        }
    }

    /**
     * Each read returns a read-only view of the same settingsState flow.
     */
    override val settings: StateFlow<AndroidTtsSettings> get() = settingsState.asStateFlow()

    /**
     * Applies pitch and voice immediately, while speed is applied at the next enqueue. The
     * remaining lines only gather values for the log.
     */
    override fun submitPreferences(preferences: AndroidTtsPreferences) {
        val newSettings = settingsResolver.resolve(preferences)
        settingsState.value = newSettings
        applyPitchAndSpeed(voiceBean, newSettings)
        setupVoice(newSettings)
        val language =
            newSettings.language
        val displayName = newSettings.voices[newSettings.language]
        val displayNameFlattened =
            displayName?.toString() ?: "null"
        val modelName = TtsSdkConfigurator.readModelNumber()
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: submitPreferences: $language, $displayNameFlattened, $modelName"
        )
    }

    override fun setVolume(volumeMultiplier: Float) {
        // Negative multipliers are clamped to 0, so -0.5 becomes 0. Values above 1 pass through
        // unchanged.
        val appliedMultiplier = volumeMultiplier.coerceAtLeast(0f)
        SynthesizeState.setVolumeMultiplier(appliedMultiplier)
        ReaderLogger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: setAudioFocusVolumeMultiplier multiplier=$volumeMultiplier, appliedMultiplier=$appliedMultiplier"
        )
    }

    override fun close() {
        // Cancelling the scope first keeps a retry that is waiting in its delay from reaching the
        // SDK after it is stopped.
        coroutineScope.cancel()
        SynthesizeState.stopSpeaking()
        resetCachedDuration("close")
    }

    override fun setListener(listener: TtsEngine.Listener<TtsEngineError>?) {
        this.listener = listener
    }

    /**
     * The utterance's audio has begun playing, so its duration leaves the buffered total, which
     * may in turn request more text.
     */
    override fun onSpeakStart(utteranceId: String?) {
        requestId?.let { listener?.onStart(it) }
        removeCachedUtterance(utteranceId)
    }

    override fun onWordRead(
        wordStart: Int, wordEnd: Int, sentenceStart: Int, sentenceEnd: Int, sentence: String?
    ) {
        // Word positions and progress positions are both forwarded as an IntRange, which includes
        // both start and end.
        val range = IntRange(wordStart, wordEnd)
        requestId?.let { listener?.onRange(it, range) }
    }

    override fun onAudioReceiveFinish(filePath: String?) {
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onAudioReceiveFinish")
    }

    /**
     * 监听收到音频信息
     */
    override fun onAudioReceiveInfo(audioInfo: SynthesisPacket?) {
        val utterance = audioInfo?.utterance
        val id = utterance?.utteranceId
        ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG:onAudioReceiveInfo: audioInfo=$audioInfo")

        // Only a final packet with word timestamps counts, and the last word's endTime is taken as
        // the utterance's length in ms. Example: a final packet whose last word ends at 12,000
        // raises a 290,000 total to 302,000, and checkNeedPrepare then requests nothing.
        if (audioInfo?.isFinal == true && audioInfo.singleWordTimestampArray.isNotEmpty()) {
            val lastEndTime = audioInfo.singleWordTimestampArray.last().endTime
            cachedDuration += lastEndTime
            id?.let { cachedMap[it] = lastEndTime.toLong() }
            ReaderLogger.debug(
                "RemoteTtsEngine",
                "TTS_DEBUG:RemoteTtsEngine:DownloadOK:UtteranceId:$id,lastEndTime:$lastEndTime, total:$cachedDuration, size:${cachedMap.size}"
            )
            checkNeedPrepare("downloaded")
        }
        id?.let {
            // 只有当audioInfo不为null、是最新结果，且包含重试记录时，才移除记录
            if (audioInfo?.isFinal == true && retryCounts.containsKey(it)) {
                ReaderLogger.debug(
                    "RemoteTtsEngine",
                    "TTS_DEBUG:音频接收完成，移除 utteranceId: $it 的重试记录"
                )
                retryCounts.remove(it)
            }
        }
    }

    override fun onSpeakProgress(
        progressPercentage: Float,
        start: Int,
        end: Int,
        text: String?
    ) {
        val range = IntRange(start, end)
        requestId?.let { listener?.onRange(it, range) }
    }

    /**
     * SDK errors are not retried here. They go to the listener at once, with a null message
     * reported as empty.
     */
    override fun onError(code: Int, msg: String?, sdkUtterance: Utterance?) {
        ReaderLogger.error(
            "RemoteTtsEngine",
            "TTS_DEBUG:onError: $code, $msg , processIngId:${sdkUtterance?.getUtteranceId()}"
        )

        requestId?.let {
            listener?.onError(
                it,
                TtsEngineError.CauseError(cause = null, message = msg ?: "")
            )
        }
    }

    companion object {
        /**
         * Configures the SDK, loads the remote voice list and returns a new engine. Because of
         * this order, the SDK is initialized before the constructor's init blocks start synthesis.
         */
        suspend operator fun invoke(
            context: Context,
            initialPreference: AndroidTtsPreferences,
            settingsResolver: SettingsResolver,
            userId: String?,
            deviceId: String?,
            hostProvider: () -> String,
            portProvider: () -> Int,
            speakerEngine: SpeakerEngine?
        ): RemoteTtsEngine {
            ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG: init sdk")
            // The SDK receives speakerEngine as given, while the constructed engine receives
            // engine, which falls back to EXO_PLAYER when none is passed.
            val engine = speakerEngine ?: SpeakerEngine.EXO_PLAYER
            TtsSdkConfigurator.initialize(
                context = context,
                userId = userId,
                deviceId = deviceId,
                hostProvider = hostProvider,
                portProvider = portProvider,
                speakerEngine = speakerEngine,
                forceNonStreamMode = 1,
                ownerTag = "RemoteTtsEngine",
                sdkLogPrefix = "TTS_DEBUG:SDK:"
            )

            ReaderLogger.debug("RemoteTtsEngine", "RemoteTtsEngine invoke begin")
            // The providers are invoked here only to log the resolved host and port.
            val finalHost = hostProvider.invoke()
            val finalPort = portProvider.invoke()
            ReaderLogger.debug(
                "RemoteTtsEngine",
                "RemoteTtsEngine invoke finish ip=$finalHost,port=$finalPort"
            )

            val remoteVoices = ReaderRepository.getRemoteVoices()

            // Each remote voice becomes a network-only voice, keyed by its voiceEngine value with
            // language onlyLang. toSet drops duplicates that compare equal.
            val voices = remoteVoices.map { voice ->
                AndroidTtsEngine.Voice(
                    id = AndroidTtsEngine.Voice.Id(voice.voiceEngine),
                    language = Language(voice.onlyLang),
                    requiresNetwork = true
                )
            }.toSet()
            ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG: remoteVoices: $voices")

            ReaderLogger.debug("RemoteTtsEngine", "TTS_DEBUG: remoteVoices: $initialPreference")

            ReaderLogger.debug(
                "RemoteTtsEngine",
                "TTS_DEBUG: userId:$userId, deviceId:$deviceId"
            )

            return RemoteTtsEngine(
                voices,
                initialPreference,
                settingsResolver,
                userId,
                deviceId,
                hostProvider,
                portProvider,
                engine
            )
        }

        /**
         * Forwards a language change straight to the SDK configuration, independent of any engine
         * instance or its settings.
         */
        fun updateLanguage(lang: String) {
            ReaderLogger.debug("RemoteTtsEngine", "updateTTSLang: lang=$lang")
            TtsSdkConfigurator.updateLanguage(lang)
        }
    }

    /**
     * Turns preferences into concrete settings. It is called once at construction and again on
     * every submitPreferences.
     */
    interface SettingsResolver {
        fun resolve(preferences: AndroidTtsPreferences): AndroidTtsSettings
    }
}
