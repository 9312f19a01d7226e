/*
 * Extends the shared preview view model with the chosen file's name for the title, and logs an
 * analytics event when the confirm screen is shown.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile

import android.content.Context
import analytics.AnalyticsManager
import app.log.ReaderLogger
import app.valnetro.analytics.ValneTroAnalytics
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.BasePreviewViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MediaFilePreviewViewModel(
    flowViewModel: ValneTroFlowViewModel,
    appContext: Context,
    valneTroRepository: ValneTroDataSource
) :
    BasePreviewViewModel(flowViewModel, appContext, valneTroRepository) {

    /**
     * 采样名称
     */
    private val sampleName = MutableStateFlow<String?>(null)
    val sampleNameState = sampleName.asStateFlow()

    /**
     * Runs after the base init, so the sample audio checks and any step back happen before the
     * name is set.
     */
    init {
        initSampleName()
    }

    /**
     * 初始化采样名称
     */
    private fun initSampleName() {
        ReaderLogger.info(tag, "init")
        // Until this runs, sampleNameState holds null. The name is read once from the flow state
        // at creation and is not updated later.
        sampleName.value = flowViewModel.uiState.value.fileNameWithExt
        // 上报埋点
        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).showAudioConfirm()
    }

}
