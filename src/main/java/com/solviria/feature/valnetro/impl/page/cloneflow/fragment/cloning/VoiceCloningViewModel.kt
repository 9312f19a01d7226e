/*
 * Runs the cloning step. On construction it logs, tracks the screen, fills the tip text and
 * submits the sample audio path held in the shared flow state. The repository reports the submit
 * stages; once the clone task is created, the card is shown and the repository's clone voices are
 * watched for the new voiceId. Each status either recreates the activity, sends the shared flow
 * view model to the failed step, or hands it the voice and advances. The two StateFlows are the
 * only state the fragment reads.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning

import analytics.AnalyticsManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import app.valnetro.analytics.ValneTroAnalytics
import com.solviria.app.resource.R
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.model.VoiceState
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileResult
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileType
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.VoiceActionStep
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import app.valnetro.base.BaseCloneStepViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.log.ReaderLogger

class VoiceCloningViewModel(
    flowViewModel: ValneTroFlowViewModel,
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource
) : BaseCloneStepViewModel(flowViewModel) {

    /**
     * Empty until initCloningTip runs, which happens during construction.
     */
    private val cloningTipState = MutableStateFlow("")
    val cloningTipFlow: StateFlow<String> = cloningTipState.asStateFlow()

    /**
     * Turns true only when the create-task stage succeeds, and is never set back to false.
     */
    private val checkLaterVisibleState = MutableStateFlow(false)
    val checkLaterVisibleFlow: StateFlow<Boolean> = checkLaterVisibleState.asStateFlow()

    /**
     * Setup runs in the constructor, so the submission starts as soon as the view model exists,
     * before the fragment collects anything.
     */
    init {
        init()
    }

    private fun init() {
        ReaderLogger.info(tag, "init")
        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).showCloning()
        initCloningTip()
        submitCloneSampleFile()
    }

    private fun initCloningTip() {
        ReaderLogger.debug(tag, "initCloningTip")
        cloningTipState.update {
            return@update appContext.getString(R.string.str_voice_cloning__cloning_tip, 30)
        }
    }

    /**
     * Launched as its own coroutine next to the submission collector. Each emitted list is
     * searched for this voiceId, and lists without it are ignored. Nothing here stops the
     * collection, so a status that arrives again, for example NORMAL twice, runs its action again.
     */
    private fun observeCloneState(voiceId: String) {
        viewModelScope.launch {
            valneTroRepository.observeCloneVoices().collect { cloneVoices ->
                val cloneItem = cloneVoices.find {
                    it.voiceId == voiceId
                }
                cloneItem?.run {
                    ReaderLogger.debug(tag, "startObserveCloneState: status=$status")
                    when (status) {
                        VoiceState.IDLE -> {
                            ReaderLogger.debug(tag, "startObserveCloneState: idle status")
                        }

                        VoiceState.NORMAL -> {
                            ReaderLogger.debug(tag, "startObserveCloneState: clone success")
                            postRecreateActivity()
                        }

                        VoiceState.CLONING -> {}

                        VoiceState.FAILED -> {
                            ReaderLogger.debug(tag, "startObserveCloneState: clone failed")
                            flowViewModel.jumpToCloneFailedStep()
                        }

                        VoiceState.UNKNOWN -> {}
                        // The found item goes to the flow view model before goToNextStep, so the
                        // shared state holds the voice when the step changes.
                        VoiceState.PENDING_SAVE -> {
                            ReaderLogger.debug(tag, "startObserveCloneState: pending save")
                            flowViewModel.updateInitCloneVoice(cloneItem)
                            flowViewModel.goToNextStep()
                        }
                    }
                }
            }
        }
    }

    /**
     * If the shared state has no sample path, it returns without launching anything. The screen
     * then keeps the tip, never shows the card and never watches a clone status.
     */
    private fun submitCloneSampleFile() {
        ReaderLogger.debug(tag, "submitCloneSampleFile")
        val flowData = flowViewModel.uiState.value
        val audioPath = flowData.sampleAudioPath
        if (audioPath.isNullOrEmpty()) {
            ReaderLogger.error(tag, "submitCloneSampleFile: audioPath is null or empty")
            return
        }
        // Only the VoiceSampleRecord entry is tracked as RECORD; every other entry counts as FILE.
        val uploadFileType = if (flowData.valneTroParams.flowEntry == ValneTroFlowEntry.VoiceSampleRecord) {
            UploadFileType.RECORD
        } else {
            UploadFileType.FILE
        }
        viewModelScope.launch {
            // Stages are handled in the order they are emitted. Clone-status watching starts only
            // from CreateTaskStep.Success, because that stage carries the voiceId.
            valneTroRepository.submitCloneSampleFile(audioPath).collect { submitState ->
                when (submitState) {
                    VoiceSubmitProcessState.CreateTaskStep.Running -> {
                        ReaderLogger.debug(tag, "submitCloneSampleFile: create task running")
                    }

                    is VoiceSubmitProcessState.CreateTaskStep.Success -> {
                        ReaderLogger.debug(tag, "submitCloneSampleFile: create task success")
                        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java)
                            .trackUploadFile(uploadFileType, UploadFileResult.SUCCEEDED)
                        checkLaterVisibleState.value = true
                        observeCloneState(submitState.cloneVoice.voiceId)
                    }

                    is VoiceSubmitProcessState.Error -> {
                        ReaderLogger.error(tag, "submitCloneSampleFile: ${submitState.throwable.message}")
                        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java)
                            .trackUploadFile(uploadFileType, UploadFileResult.OTHER_FAILED)
                        // A submit error leads to the same failed step as a FAILED clone status,
                        // and is tracked as OTHER_FAILED.
                        flowViewModel.jumpToCloneFailedStep()
                    }

                    is VoiceSubmitProcessState.UploadStep -> {
                        ReaderLogger.debug(tag, "submitCloneSampleFile: upload step $submitState")
                    }
                }
            }
        }
    }

    /**
     * Tracked as a quit at START_CLONING, then leaves through postRecreateActivity, the same exit
     * used when the clone reaches NORMAL.
     */
    fun onClickCheckLaterBtn() {
        ReaderLogger.debug(tag, "onClickCheckLaterBtn")
        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackQuitClone(VoiceActionStep.START_CLONING)
        postRecreateActivity()
    }

    companion object
}
