/*
 * Shows the intro step of the clone flow. Tapping its button sends a start-record analytics event
 * and asks for microphone permission. Only a grant moves the shared flow view model to the next
 * step. A denial is only logged, so the user stays here and can tap again to ask once more.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.intro

import analytics.AnalyticsManager
import feature.valnetro.ui.ValneTroFlowChildViewModel
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.permission.permissionimpls.MicrophonePermission
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import valnetro.databinding.AbstractSingleButtonBinding
import app.log.ReaderLogger
import app.permission.PermissionManager
import app.valnetro.analytics.ValneTroAnalytics

class ValneTroIntroFragment : BaseValneTroVMFragment<AbstractSingleButtonBinding, ValneTroFlowChildViewModel>(
    layoutId = R.layout.fragment_voice_clone_intro
) {
    companion object {
        fun newInstance() = ValneTroIntroFragment()
    }

    override fun getBindingVariableId(): Int = BR.valneTroIntroViewModel

    override fun initObservers() {
        super.initObservers()
    }

    override fun initListeners() {
        super.initListeners()
        viewBinding.button.throttleClick {
            onStartRecordingClicked()
        }
    }

    private fun onStartRecordingClicked() {
        AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackStartRecord()
        // The permission result arrives later through the two callbacks, so nothing after this
        // call may assume the microphone is already granted.
        PermissionManager.requestPermission(
            activity = requireActivity(),
            permission = MicrophonePermission(),
            onGranted = ::onMicrophoneGranted,
            onDenied = ::onMicrophoneDenied
        )
    }

    private fun onMicrophoneGranted() {
        ReaderLogger.debug(logTag, "request microphone permission onGranted")
        // flowViewModel is the flow-level view model, not this screen's own viewModel, so the step
        // change applies to the whole clone flow.
        flowViewModel.goToNextStep()
    }

    private fun onMicrophoneDenied() {
        // There is no toast or navigation on denial, and the button stays usable for another
        // request.
        ReaderLogger.debug(logTag, "request microphone permission onDenied")
    }
}
