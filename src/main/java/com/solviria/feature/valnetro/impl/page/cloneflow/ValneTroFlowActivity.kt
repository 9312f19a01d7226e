/*
 * Runs a multi-step voice clone flow inside one activity. Entry params are read from the intent
 * extras and checked before creation, then handed to the view model once. From then on, each value
 * of the view model's flowState moves the progress bar and adds the fragment for the current step.
 * System back is blocked, so only the close button (exitFlow) leaves the flow. As CloneFlowHost it
 * lets step fragments switch full-screen padding, the loading background, a center view and
 * progress-bar visibility, with that last one routed through the view model's showStepProgressBar
 * flow.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import valnetro.databinding.ValneTroFlowBinding
import com.solviria.app.core.R
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R as ValneTroR
import com.solviria.feature.valnetro.impl.base.ValneTroBaseVMActivity
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning.VoiceCloningFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.failed.CloneFailedFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.intro.ValneTroIntroFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.mediafile.pick.MediaFilePickFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.mediafile.MediaFilePreviewFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview.voicesample.VoiceSamplePreviewFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.VoiceSampleRecordFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice.SaveCloneVoiceFragment
import app.valnetro.flow.ValneTroFlowState as CloneFlowState
import app.valnetro.flow.CloneStep
import app.fragment.nav.FragmentAnimations
import app.fragment.nav.FragmentNavigator
import app.log.ReaderLogger
import app.image.source.NavigationUiState

/**
 * ValneTroFlowActivity - 克隆音色流程页。
 *
 * - 屏蔽系统 back，仅通过关闭按钮退出流程
 * - 顶部使用步骤进度条展示当前步骤
 */
class ValneTroFlowActivity : ValneTroBaseVMActivity<ValneTroFlowBinding, ValneTroFlowViewModel>(
    ValneTroR.layout.activity_voice_clone_flow
), CloneFlowHost {

    companion object {
        /**
         * Puts params under "voice_clone_entry", the key that both isPreCheckPassed and
         * setupListeners read back; if only one side's key changes, the activity finishes right
         * after launch.
         */
        fun createNavigationState(params: ValneTroParams): NavigationUiState {
            return NavigationUiState(
                ValneTroFlowActivity::class.java,
                bundleOf("voice_clone_entry" to params)
            )
        }
    }

    /**
     * Stays null until the first setFullScreen call, so that call always applies its padding, even
     * for false; after that, calls with the same value do nothing.
     */
    private var fullScreen: Boolean? = null

    override fun isPreCheckPassed(): Boolean {
        // API 33 起使用带类型参数的 getParcelable
        val valneTroParams = intent?.extras?.let { extras ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("voice_clone_entry", ValneTroParams::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<ValneTroParams>("voice_clone_entry")
            }
        }
        // Without params the flow cannot start, so the activity finishes and reports the pre-check
        // as failed.
        if (valneTroParams == null) {
            ReaderLogger.error(logTag, "shouldContinueBeforeInvokeSuperOnCreate: valneTroParams is null")
            finish()
            return false
        }

        // 入口指定了夜间模式时，在 super.onCreate 之前应用
        valneTroParams.isNightMode?.let { isNightMode ->
            setNightMode(isNightMode)
        }
        return true
    }

    override fun isImmersiveMode(): Boolean = true

    /**
     * Always returns true, so system back never leaves the flow, and each back event logs a
     * warning.
     */
    override fun isBackIntercepted(): Boolean {
        ReaderLogger.warn(logTag, "handleBackEvent: disable system back")
        return true
    }

    override fun setContentVisibility(visible: Int) {
        binding.rootLayout.visibility = visible
    }

    override fun getBindingVariableId(): Int = BR.m

    override fun initViews() {
        titleBar.visibility = View.GONE
        // fullScreen is normally still null here, so this applies system bar padding unless a
        // fragment has already switched to full screen.
        setFullScreen(fullScreen ?: false)
        binding.closePageBtn.throttleClick {
            viewModel.exitFlow()
        }
    }

    override fun setupListeners() {
        // Params are read again with the same API-level branch; if they are missing here, the
        // activity finishes before any flow is set up.
        val valneTroParams = intent?.extras?.let { extras ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("voice_clone_entry", ValneTroParams::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<ValneTroParams>("voice_clone_entry")
            }
        }
        if (valneTroParams == null) {
            ReaderLogger.error(logTag, "initVMData: valneTroParams is null")
            finish()
            return
        }

        // Starts the flow only when no state exists yet, so a state already held by the view model
        // is kept rather than restarted.
        if (viewModel.flowState.value == null) {
            viewModel.initFlow(valneTroParams)
        }

        // Every non-null state updates the progress bar and adds a step fragment; null states are
        // ignored.
        collectFlow(viewModel.flowState) { state ->
            if (state != null) {
                updateProgress(state)
                showStepFragment(state)
            }
        }

        collectFlow(viewModel.showStepProgressBar) { show ->
            binding.stepProgressBar.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun updateProgress(state: CloneFlowState) {
        // The bar shows currentStepIndex out of displayedStepCount, e.g. index 2 with a count of
        // 5.
        binding.stepProgressBar.setProgress(state.currentStepIndex, state.displayedStepCount)
    }

    private fun showStepFragment(state: CloneFlowState) {
        ReaderLogger.debug(logTag, "showStepFragment: state=$state")
        // Both SaveCloneVoiceStep and EditCloneVoiceStep map to SaveCloneVoiceFragment, so that
        // fragment serves both steps.
        val fragment: BaseValneTroVMFragment<*, *>? = when (state.currentStep) {
            CloneStep.IntroStep -> ValneTroIntroFragment.newInstance()
            CloneStep.VoiceSampleRecordStep -> VoiceSampleRecordFragment.newInstance()
            CloneStep.VoiceSamplePreviewStep -> VoiceSamplePreviewFragment.newInstance()
            CloneStep.MediaFilePickStep -> MediaFilePickFragment.newInstance()
            CloneStep.MediaFilePreviewStep -> MediaFilePreviewFragment.newInstance()
            CloneStep.CloningStep -> VoiceCloningFragment.newInstance()
            CloneStep.SaveCloneVoiceStep -> SaveCloneVoiceFragment.newInstance()
            CloneStep.EditCloneVoiceStep -> SaveCloneVoiceFragment.newInstance()
            CloneStep.CloneFailedStep -> CloneFailedFragment.newInstance()
        }

        // Picks the transition direction: a forward move slides in from the right, and a move back
        // slides in from the left.
        val isGoToNextStep = state.isGoToNextStep
        if (fragment != null) {
            // Nothing is added to the back stack, so step history lives only in the flow state,
            // and every emitted state adds a new fragment instance tagged with its class name.
            FragmentNavigator.addFragment(
                fragmentManager = supportFragmentManager,
                containerId = binding.fragmentContainer.id,
                fragment = fragment,
                addToBackStack = false,
                tag = fragment.javaClass.simpleName,
                animations = if (isGoToNextStep) FragmentAnimations.slideInFromRight else FragmentAnimations.slideInFromLeft
            )
        }
    }

    override fun setFullScreen(newFullScreen: Boolean) {
        ReaderLogger.debug(logTag, "setFullScreen: newFullScreen=$newFullScreen")
        if (fullScreen == newFullScreen) {
            return
        }
        fullScreen = newFullScreen
        if (newFullScreen) {
            // Full screen clears the padding and removes the insets listener so content can draw
            // under the system bars; otherwise system bar padding is applied.
            binding.contentLayout.setPadding(0, 0, 0, 0)
            SystemBarsUtils.clearInsetsListener(binding.contentLayout)
        } else {
            SystemBarsUtils.setSystemBarsPadding(binding.contentLayout)
        }
    }

    override fun setTransparent(isTransparent: Boolean) {
        // A transparent background lets content behind the loading layout show through; otherwise
        // the common page background is used.
        binding.loadingLayout.setBackgroundResource(
            if (isTransparent) R.color.core_color_transparent else R.color.reader_common_page_bg
        )
    }

    override fun setCenterView(view: View?) {
        // Clearing first keeps at most one center view, and passing null just empties the
        // container.
        binding.flowContainer.removeAllViews()
        if (view != null) {
            // A view that still has a parent must be detached first, since addView throws
            // IllegalStateException for a view that already has one.
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }
            binding.flowContainer.addView(view)
        }
    }

    override fun setStepProgressVisibility(visible: Int) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both become false, and the collector
        // then sets the bar to GONE.
        viewModel.updateStepProgressBarVisibility(visible == View.VISIBLE)
    }

}
