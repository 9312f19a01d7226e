/*
 * Holds the shared data of a voice clone flow and moves it between steps. uiState gathers the
 * params, the initial clone voice, the sample audio path and the record result. flowState holds
 * the entry and current step, and stays null until startFlow runs, so every navigation method
 * returns early before initFlow has finished. Navigation finds the current step by matching its
 * stepType in the entry's step list, then replaces flowState with a copy that carries the new step
 * and the direction flag. The repository's keep-alive is set true at construction and back to
 * false in onCleared.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow

import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import app.valnetro.analytics.ValneTroAnalytics
import app.valnetro.flow.CloneFlowSharedData
import app.valnetro.flow.ValneTroFlowState as CloneFlowState
import app.valnetro.flow.CloneStep
import app.valnetro.flow.RecordResult
import app.valnetro.flow.failedStep
import app.valnetro.flow.firstStep
import app.valnetro.flow.stepItemsFor as stepItems
import app.valnetro.flow.toCloneStep
import analytics.AnalyticsManager
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Activity 级 ViewModel：维护声音克隆流程的状态和步骤跳转
 *
 */
class ValneTroFlowViewModel(
    valneTroRepository: ValneTroDataSource,
) : BaseViewModel() {

    private val repository: ValneTroDataSource = valneTroRepository

    init {
        // Paired with setKeepAlive(false) in onCleared, so it lasts for this ViewModel's lifetime.
        repository.setKeepAlive(true)
    }

    // 内部可变状态持有
    private val _uiState = MutableStateFlow(CloneFlowSharedData())
    /**
     * Null until startFlow; the entry and current step are stored together so that navigation can
     * compute indexes from one snapshot.
     */
    private val _flowState = MutableStateFlow<CloneFlowState?>(null)
    /**
     * Only the caller's wish; the exposed showStepProgressBar also needs more than one displayed
     * step.
     */
    private val _showStepProgressBar = MutableStateFlow(true)

    val showStepProgressBar: StateFlow<Boolean> = combine(
        _flowState, _showStepProgressBar
    ) { flowState, baseShow ->
        val totalSteps = flowState?.displayedStepCount ?: 0
        // For example, with displayedStepCount 3 and baseShow true this gives true; with a count
        // of 1, or a null flowState (count 0), it gives false.
        baseShow && totalSteps > 1
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // 对外只读状态流
    val uiState: StateFlow<CloneFlowSharedData> = _uiState.asStateFlow()
    /** 当前流程状态；在 [initFlow] 调用后有值 */
    val flowState: StateFlow<CloneFlowState?> = _flowState.asStateFlow()

    // ═══════════════════════════════════════════════════════════════════════════
    // 流程控制
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 初始化声音克隆流程。
     */
    fun initFlow(valneTroParams: ValneTroParams) {
        ReaderLogger.info(TAG, "init: valneTroParams=$valneTroParams")
        val initVoiceId = valneTroParams.initVoiceId
        val entry = valneTroParams.flowEntry
        // Without an entry there is no step list, so nothing is stored and flowState stays null.
        if (entry == null) {
            ReaderLogger.error(TAG, "init: valneTroEntry is null")
            return
        }

        // Params are stored before any async work, so they are in uiState even if the voice lookup
        // later fails.
        updateParams(valneTroParams)

        if (!initVoiceId.isNullOrEmpty()) {
            // The voice lookup runs in a coroutine, so flowState stays null until it returns and
            // startFlow is called.
            viewModelScope.launch {
                val cloneVoice = repository.getCloneVoice(initVoiceId)
                if (cloneVoice == null) {
                    ReaderLogger.error(tag, "init: not find cloneVoice by initVoiceId=$initVoiceId")
                    // When the id is unknown, the flow is never started.
                    postRecreateActivity()
                } else {
                    // The voice is stored before startFlow, so it is already in uiState when the
                    // first step appears.
                    updateInitCloneVoice(cloneVoice)
                    startFlow(entry)
                }
            }
        } else {
            startFlow(entry)
        }
    }

    /**
     * 启动声音克隆流程：设置初始状态。
     */
    fun startFlow(entry: ValneTroFlowEntry) {
        ReaderLogger.info(TAG, "startFlow: entry=$entry")
        // The first step comes from the entry's own configuration, not from the step list index.
        val initialStep = entry.firstStep().type.toCloneStep()
        _flowState.value = CloneFlowState(entry = entry, currentStep = initialStep)
        ReaderLogger.debug(TAG, "startFlow: 流程开始 entry=$entry, firstStep=$initialStep")
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 对外提供的更新方法
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * 退出声音克隆流程：先上报当前步骤埋点，再结束流程。
     */
    fun exitFlow() {
        ReaderLogger.info(TAG, "exitValneTroFlow")
        // Nothing is tracked when the flow was never started.
        val currentStep = flowState.value?.currentStep?.stepType
        currentStep?.let {
            AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackStep(it)
        }
        postRecreateActivity()
    }

    /**
     * 克隆失败后跳转到失败结果步骤。
     */
    fun jumpToCloneFailedStep() {
        ReaderLogger.info(TAG, "jumpToCloneFailedStep")
        val state = _flowState.value ?: return
        // The failed step comes from failedStep(), not from the step list, so this jump works from
        // any current step; it is marked as a forward move.
        val failedStep = state.entry.failedStep().type.toCloneStep()
        goToStep(state, failedStep, isGoToNextStep = true)
    }

    /**
     * 更新采样音频文件路径。
     *
     * @param path 文件路径
     * @param fileNameWithExt 文件名(可选)
     */
    fun updateAudioPath(path: String, fileNameWithExt: String? = null) {
        ReaderLogger.debug(tag, "updateAudioPath: path=$path, fileNameWithExt=$fileNameWithExt")
        _uiState.update { it.copy(sampleAudioPath = path, fileNameWithExt = fileNameWithExt) }
    }

    /**
     * 更新初始复刻声音数据。
     */
    fun updateInitCloneVoice(cloneVoice: CloneVoice?) {
        ReaderLogger.debug(tag, "updateInitCloneVoice: cloneVoice=$cloneVoice")
        _uiState.update { it.copy(initCloneVoice = cloneVoice) }
    }

    /**
     * 更新是否需要显示步骤进度条。
     */
    fun updateStepProgressBarVisibility(show: Boolean) {
        ReaderLogger.debug(tag, "updateStepFragmentNeedShowStepProgressBar: show=$show")
        _showStepProgressBar.value = show
    }

    /**
     * 更新录音结果。
     */
    fun updateVoiceRecordData(voiceRecordData: RecordResult?) {
        ReaderLogger.debug(tag, "updateVoiceRecordData: voiceRecordData=$voiceRecordData")
        _uiState.update { it.copy(voiceRecordData = voiceRecordData) }
    }

    /**
     * Advances one step in the entry's list; when the current step is terminal or last, it calls
     * isTerminalStepBlock instead of moving. An unknown current step (index -1) returns without
     * calling it.
     */
    fun goToNextStep(isTerminalStepBlock: (() -> Unit)? = null) {
        ReaderLogger.info(TAG, "nextStep")
        val state = _flowState.value ?: return
        val currentStepIndex = findCurrentStepIndex(state)
        if (currentStepIndex == -1) return
        val steps = state.entry.stepItems()
        if (steps[currentStepIndex].isTerminal) {
            ReaderLogger.debug(TAG, "当前步骤是终态，触发回调")
            isTerminalStepBlock?.invoke()
            return
        }
        val nextIndex = currentStepIndex + 1
        // For example, with 4 steps and the current index at 3, nextIndex 4 is out of range and
        // the terminal callback runs.
        if (nextIndex >= steps.size) {
            ReaderLogger.debug(TAG, "没有下一步了")
            isTerminalStepBlock?.invoke()
            return
        }

        goToStepAt(state, nextIndex, isGoToNextStep = true)
    }

    /**
     * 跳转到上一步。若当前已是第一步，自动 finish 当前 Activity。
     */
    fun goToPrevStep(isFirstStepBlock: (() -> Unit)? = {
        ReaderLogger.warn(TAG, "prevStep: already first step, finish current activity")
        postRecreateActivity()
    }) {
        ReaderLogger.info(TAG, "prevStep")
        val state = _flowState.value ?: return
        val currentStepIndex = findCurrentStepIndex(state)
        // An index of -1, when the current step is not in the list, is also handled as the first
        // step.
        if (currentStepIndex <= 0) {
            ReaderLogger.debug(TAG, "当前已是第一步，无法回退")
            isFirstStepBlock?.invoke()
            return
        }

        val prevIndex = currentStepIndex - 1
        // Marked as a backward move through isGoToNextStep = false.
        goToStepAt(state, prevIndex, isGoToNextStep = false)
    }

    override fun onCleared() {
        super.onCleared()
        repository.setKeepAlive(false)
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // 内部工具
    // ═══════════════════════════════════════════════════════════════════════════

    private fun findCurrentStepIndex(state: CloneFlowState): Int = state.entry
        .stepItems()
        .indexOfFirst { it.type == state.currentStep.stepType }
        .also { index ->
            if (index == -1) {
                // Callers treat -1 as no move: goToNextStep returns and goToPrevStep runs its
                // first-step block.
                ReaderLogger.error(TAG, "致命错误：当前步骤 ${state.currentStep} 不在流程配置文件中")
            }
        }

    /**
     * 更新克隆流程参数。
     */
    private fun updateParams(params: ValneTroParams) {
        ReaderLogger.debug(tag, "updateValneTroParams: params=$params")
        _uiState.update { it.copy(valneTroParams = params) }
    }

    private fun goToStep(state: CloneFlowState, targetStep: CloneStep, isGoToNextStep: Boolean) {
        // The copy keeps the entry and sets the direction flag, so observers can tell a forward
        // move from a backward one.
        _flowState.value = state.copy(currentStep = targetStep, isGoToNextStep = isGoToNextStep)
        ReaderLogger.debug(TAG, "流程切换: [${state.currentStep.stepType}] -> [${targetStep.stepType}]")
    }

    private fun goToStepAt(state: CloneFlowState, targetIndex: Int, isGoToNextStep: Boolean) {
        val steps = state.entry.stepItems()
        // targetIndex must be in range; both callers check bounds first.
        goToStep(state, steps[targetIndex].type.toCloneStep(), isGoToNextStep)
    }

    companion object {
        private const val TAG = "ValneTroFlowViewModel"
    }

}
