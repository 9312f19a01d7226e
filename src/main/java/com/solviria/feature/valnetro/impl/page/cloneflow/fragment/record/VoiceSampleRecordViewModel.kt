/*
 * Runs the voice-sample recording step of the clone flow. It loads the sample languages from the
 * repository, picks the default one, and turns the selected language's sample text into sentence
 * items. The record button moves the state from Idle to Countdown to Recording and back to Idle; a
 * 30 ms timer on a background dispatcher drives the countdown and ends the recording automatically
 * at 30 s. The repository's amplitude stream, sampled every 50 ms, fills a 50-point rolling
 * waveform. A successful stop passes the file path and result to the shared flow view model and
 * advances the flow.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsManager
import app.audio.recorder.AudioRecorderConfig
import app.log.ReaderLogger
import app.voice.LangSelectItemUIState
import app.voice.LanguageItem
import app.voice.RecordUiState
import app.voice.SentenceFactory
import app.valnetro.analytics.ValneTroAnalytics
import app.valnetro.flow.RecordResult
import app.valnetro.base.BaseCloneStepViewModel
import com.solviria.app.resource.R
import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class VoiceSampleRecordViewModel(
    flowViewModel: ValneTroFlowViewModel,
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource,
) : BaseCloneStepViewModel(flowViewModel) {

    /**
     * Stays null until init() loads the repository default; collectors skip null, so no sample
     * text loads before then.
     */
    private val currentSampleLanguageState = MutableStateFlow<SampleLanguage?>(null) // 当前选择的语言
    val currentSampleLanguageFlow: StateFlow<SampleLanguage?> = currentSampleLanguageState.asStateFlow()

    private val languageList = MutableStateFlow<List<SampleLanguage>>(emptyList()) // 语言列表

    /**
     * Has no replay and no buffer, so an emit with no active collector returns at once and the
     * show/hide event is dropped.
     */
    private val sheetEvents = MutableSharedFlow<Boolean>()
    val sheetEventsFlow: SharedFlow<Boolean> = sheetEvents.asSharedFlow()

    /**
     * An item is marked selected by an equals comparison with the current language. Because
     * onLangSelectSheetItemSelected builds a fresh SampleLanguage from tag and display name, the
     * highlight depends on SampleLanguage's equality. WhileSubscribed(5000) keeps the upstream
     * alive for 5 s after the last collector leaves.
     */
    val langSelectItemUiStatesFlow = combine(
        languageList,
        currentSampleLanguageFlow,
    ) { list, currentLanguage ->
        list.map { languages ->
            // 转换为UI状态
            LangSelectItemUIState(
                languages.languageTag,
                languages.displayName,
                languages == currentLanguage
            )
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList<LangSelectItemUIState>()
    )

    private val languageSelectItems = MutableStateFlow<List<LanguageItem>>(emptyList())
    val languageSelectItemsFlow: StateFlow<List<LanguageItem>> = languageSelectItems.asStateFlow()

    private val isResumed = MutableStateFlow(false)

    private val textFormatter by lazy { SentenceFactory() }

    private fun observeCurrentSampleLanguage() {
        ReaderLogger.debug(tag, "observeCurrentSampleLanguage")
        viewModelScope.launch {
            this@VoiceSampleRecordViewModel.currentSampleLanguageFlow.collect { sampleLanguage: SampleLanguage? ->
                if (sampleLanguage == null) {
                    return@collect
                }
                val languageTag = sampleLanguage.languageTag
                val sampleText = valneTroRepository.getSampleText(languageTag)
                ReaderLogger.debug(
                    tag,
                    "currentSampleLanguageFlow collect: languageTag=$languageTag, sampleText=$sampleText"
                )
                // When no text exists for the tag, the sentences of the previous language stay on
                // screen.
                if (sampleText == null) return@collect

                val locale = Locale.forLanguageTag(languageTag)
                    // Switching language replaces the whole sentence list; it is not merged with
                    // the old one.
                    languageSelectItems.value = textFormatter.createSentences(
                        text = sampleText,
                        locale = locale
                    )
            }
        }
    }


    private fun observeVolumeStream() {
        ReaderLogger.debug(tag, "observeVolumeStream")
        viewModelScope.launch {
            // sample(50) emits only the latest amplitude in each 50 ms window, so the waveform
            // moves at most about 20 points per second.
            valneTroRepository.observeAmplitude()
                .sample(50) // 限制刷新率，节省性能
                .collect { amplitude ->
                    updateVolume(amplitude)
                }
        }
    }

    private fun showLangSelectSheet() {
        ReaderLogger.debug(tag, "showLangSelectSheet")
        viewModelScope.launch {
            sheetEvents.emit(true)
        }

    }

    private val recordState = MutableStateFlow<RecordUiState>(RecordUiState.Idle)
    val recordStateFlow: StateFlow<RecordUiState> = recordState.asStateFlow()

    private fun startRecording() {
        ReaderLogger.debug(tag, "startRecording")
        // 调用 Repository 开始录音
        setRecordState(RecordUiState.Countdown(10, 0, 0F))
        try {
            valneTroRepository.startRecording(AudioRecorderConfig())
        } catch (e: Exception) {
            ReaderLogger.error(tag, "Start recording failed", e)
            // 如果启动录音失败，也要停止计时器
            stopRecording(false)
        }

    }

    /**
     * Holds the single running timer. It is cancelled both here in startTimer and in
     * stopRecording, so two timers never run together.
     */
    private var timerJob: Job? = null

    private fun startRecordingProcess() {
        ReaderLogger.debug(tag, "startRecordingProcess")
        // A fresh array resets the waveform for each take.
        volumeHistory.value = IntArray(50) // 清除历史波形数据
        startRecording()
        // A failed start leaves the state at Idle, so no timer is started for it.
        if (recordState.value is RecordUiState.Idle) return
        startTimer()
    }

    private fun startTimer() {
        timerJob?.cancel() // 每次点击先取消旧的

        // With ticks of 30 ms, the first tick gives elapsed 30, timeLeft ceil(9.97) = 10 and
        // progress 0.003. At 9990 ms, timeLeft is ceil(0.01) = 1. Since 10000 is not a multiple of
        // 30, Recording starts at 10020 ms. The stop fires exactly at 30000 ms, which is 1000
        // ticks.
        timerJob = viewModelScope.launch(Dispatchers.Default) {
            val maxRecordTime = 30 * 1000L // 最大录音时长 30秒
            val mustRecordTime = 10 * 1000L // 必须录音时长 10秒
            val interval = 30L // 采样间隔 30ms
            var elapsed = 0L  // 记录已经录了多久
            delay(interval)
            while (true) {
                elapsed += interval
                // 倒计时 阶段, 小于10秒的时候
                if (elapsed < mustRecordTime) {
                    val timeLeft = ceil((mustRecordTime - elapsed) / 1000f).toInt()
                    val elapsedSeconds = kotlin.math.floor(elapsed.toFloat() / 1000f).toInt()
                    val progress = elapsed.toFloat() / mustRecordTime.toFloat()
                    setRecordState(RecordUiState.Countdown(timeLeft, elapsedSeconds, progress))
                } else if (recordState.value is RecordUiState.Recording) {
                    // 已经在录制中，什么都不用做 (时间在递增)
                } else { // 倒计时结束了，应该切换到 Recording
                    setRecordState(RecordUiState.Recording)
                }

                if (elapsed >= maxRecordTime) {
                    ReaderLogger.debug(tag, "Reached MAX_RECORD_TIME (30s), auto stopping...")
                    // 达到最大时长，自动停止，且视作成功
                    stopRecording(true, true)
                    break
                }
                delay(interval)
            }

        }
    }

    /**
     * 停止录音
     *
     * @param gotoNextStepWhenRecordSuccess 录音成功时是否进入下一步
     * @param isAutoStopRecording 是否是自动停止录音(录满最大时长自动停止)
     */
    private fun stopRecording(gotoNextStepWhenRecordSuccess: Boolean = true, isAutoStopRecording: Boolean? = null) {
        ReaderLogger.debug(tag, "stopRecording: gotoNextStepWhenRecordSuccess=$gotoNextStepWhenRecordSuccess")
        timerJob?.cancel()
        timerJob = null

        // 调用 Repository 停止录音
        valneTroRepository.stopRecording()
        val recordingFile = valneTroRepository.getRecordingFile()

        // The state returns to Idle whether or not a file was produced, so a missing file just
        // leaves the user able to record again.
        setRecordState(RecordUiState.Idle)

        // 打印一下结果，确认数据在手里
        if (recordingFile != null && recordingFile.exists()) {
            ReaderLogger.info(tag, "stopRecording: record finished, file saved at: ${recordingFile.absolutePath}")
            if(gotoNextStepWhenRecordSuccess){
                flowViewModel.updateAudioPath(recordingFile.absolutePath)
                // A null auto-stop flag counts as false. With no language selected, the language
                // tag falls back to an empty string.
                flowViewModel.updateVoiceRecordData(RecordResult(isAutoStopRecording == true, currentSampleLanguageFlow.value?.languageTag ?: ""))
                // 进入下一个页面
                flowViewModel.goToNextStep()
            }
        }
    }

    // --- 波形数据源 ---
    // 保存最近 50 个音量点
    private val volumeHistory = MutableStateFlow(IntArray(50))
    /**
     * Every update assigns a new array. IntArray equality is identity, so each assignment counts
     * as a change and is emitted.
     */
    val volumeHistoryFlow: StateFlow<IntArray> = volumeHistory.asStateFlow()

    private fun updateVolume(rawVolume: Float) {
        val oldData = volumeHistory.value
        // 向上滚动：移除第一个，尾部填入新数据
        val newData = IntArray(50)
        // Shifts the window left by one and drops the oldest point. For example, [a, b, …, y]
        // becomes [b, …, y, new].
        System.arraycopy(oldData, 1, newData, 0, oldData.size - 1)
        // 将 0~1 的音量映射为 0~100
        newData[49] = (rawVolume * 100).toInt().coerceIn(0, 100)

        // 发射新数据
        volumeHistory.value = newData
    }

    private fun setRecordState(newState: RecordUiState) {
        recordState.value = newState
    }

    /**
     * 是否显示语言选择视图
     * 当
     * 1. 页面显示的时候
     * 2. 未开始录制
     * 就显示
     */
    val languageSelectorVisibleFlow = combine(
        isResumed,
        recordState
    ) { isResumed, recordState ->
        isResumed && recordState is RecordUiState.Idle
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false
    )

    private fun hideLangSelectSheet() {
        ReaderLogger.debug(tag, "hideLangSelectSheet")
        viewModelScope.launch {
            sheetEvents.emit(false)
        }
    }

    private fun init() {
        ReaderLogger.debug(tag, "init")
        // 从仓库获取语言列表，然后设置默认语言
        viewModelScope.launch {
            // 1. 更新语言列表
            languageList.update {
                // The list is filled before the default is set, so the first selected-state
                // mapping already has items to mark.
                valneTroRepository.getSampleLanguages()
            }
            // 2. 设置默认选中语言
            val defaultLanguage = valneTroRepository.getDefaultSampleLanguage()
            ReaderLogger.debug(tag, "init: defaultLanguage=$defaultLanguage")
            currentSampleLanguageState.update {
                defaultLanguage
            }
        }
    }

    fun onLangSelectSheetItemSelected(uiState: LangSelectItemUIState) {
        // 1. 选择条目
        ReaderLogger.debug(tag, "onLangSelectSheetItemSelected: uiState=$uiState")
        // Setting the language triggers observeCurrentSampleLanguage to reload the sentences. The
        // sheet stays open until the view requests hiding.
        currentSampleLanguageState.value = SampleLanguage(uiState.languageTag, uiState.displayName)
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below volumeHistory,
     * recordState and the other properties that the launched collectors may reach at once.
     */
    init {
        init()
        observeCurrentSampleLanguage()
        observeVolumeStream()
    }


    override fun onCleared() {
        super.onCleared()
        ReaderLogger.debug(tag, "onCleared")
        // Stops any recording and timer without advancing the flow when the screen's view model is
        // discarded.
        stopRecording(false)
    }

    companion object {
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // isResumed feeds languageSelectorVisibleFlow, so pausing hides the selector.
        this@VoiceSampleRecordViewModel.isResumed.value = false
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        this@VoiceSampleRecordViewModel.isResumed.value = true
    }

    fun handleClickLanguageSelectView(isTargetShown: Boolean) {
        ReaderLogger.debug(tag, "handleClickLanguageSelectView: isTargetShown=$isTargetShown")
        if (isTargetShown) {
            showLangSelectSheet()
        } else {
            hideLangSelectSheet()
        }
    }

    fun handleClickRecordBtn() {
        val current = recordState.value
        ReaderLogger.debug(tag, "handleClickRecordBtn: current=$current")
        when (current) {
            is RecordUiState.Idle -> {
                AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackRecord()
                startRecordingProcess()
            }

            is RecordUiState.Countdown -> {
                ReaderLogger.debug(tag, "In countdown: ${current.timeLeft}s left, cannot stop yet.")
                // The 10 in the toast matches the 10 s mustRecordTime in startTimer; changing one
                // requires changing the other.
                val toastText = appContext.getString(R.string.str_please_record_at_least_some_seconds, 10)
                showToast(toastText)
            }

            is RecordUiState.Recording -> {
                // A manual stop is reported as not auto-stopped and moves on to the next step if a
                // file exists.
                stopRecording(true, false)
            }
        }
    }

}
