/*
 * Builds on the shared preview behaviour with the two actions specific to this screen. Confirming
 * runs the base next-step logic and then reports the recording's auto-stop flag and language tag
 * to analytics. Re-recording clears the audio path on the shared flow view model and steps back.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.voicesample

import android.content.Context
import analytics.AnalyticsManager
import app.log.ReaderLogger
import app.valnetro.analytics.ValneTroAnalytics
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.BasePreviewViewModel

class VoiceSamplePreviewViewModel(
    flowViewModel: ValneTroFlowViewModel,
    appContext: Context,
    valneTroRepository: ValneTroDataSource,
) : BasePreviewViewModel(flowViewModel, appContext, valneTroRepository) {
    override fun onNextStepClick() {
        super.onNextStepClick()
        // Report the confirmed recording, if there is one
        val result = flowViewModel.uiState.value.voiceRecordData
        if (result != null) {
            AnalyticsManager.getTypedService(ValneTroAnalytics::class.java)
                .trackConfirmRecord(result.isAutoStopRecording, result.languageTag)
        }
    }

    fun onReRecordClick() {
        ReaderLogger.debug(tag, "handleClickReRecordingBtn")
        // The path is cleared before stepping back, so the flow state no longer points at the
        // recording that was just rejected.
        flowViewModel.updateAudioPath("")
        flowViewModel.goToPrevStep()
    }
}
