/*
 * Base for every clone-flow step fragment: it gets the activity-scoped flow view model, returns it
 * as the factory extra, and in initListeners applies the step's four should* flags to the hosting
 * activity. Subclasses override the flags and must call super.initListeners for the host to be set
 * up.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment

import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.feature.valnetro.impl.base.ValneTroBaseVMFragment
import com.solviria.feature.valnetro.impl.page.cloneflow.CloneFlowHost
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel

abstract class BaseValneTroVMFragment<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) : ValneTroBaseVMFragment<VB, BM>(layoutId) {
    // Scoped to the activity so all steps of the clone flow share one instance
    protected val flowViewModel: ValneTroFlowViewModel by lazy {
        ViewModelProvider(requireActivity()).get(ValneTroFlowViewModel::class.java)
    }
    protected open fun shouldShowLoadingHint(): Boolean = false
    protected open fun shouldShowBottomBar(): Boolean = true
    protected open fun shouldShowTopBar(): Boolean = true
    protected open fun shouldShowBackButton(): Boolean = false

    /**
     * Null when the activity doesn't implement CloneFlowHost, and then every host call in
     * initListeners is skipped.
     */
    protected val cloneFlowHost: CloneFlowHost?
        get() = this.activity as? CloneFlowHost


    override fun getFactoryExtra(): Any = flowViewModel
    override fun initListeners() {
        // The mapping is by position: the loading-hint flag drives full screen, and the
        // back-button flag drives transparency.
        cloneFlowHost?.setFullScreen(shouldShowLoadingHint())
        cloneFlowHost?.setTransparent(shouldShowBackButton())
        // The top-bar flag controls content visibility; GONE rather than INVISIBLE also frees its
        // layout space.
        val contentVisibility = if (shouldShowTopBar()) View.VISIBLE else View.GONE
        cloneFlowHost?.setContentVisibility(contentVisibility)

        val bottomBarVisibility = if (shouldShowBottomBar()) View.VISIBLE else View.GONE
        cloneFlowHost?.setStepProgressVisibility(bottomBarVisibility)
    }

    override fun initObservers() {

    }

}
