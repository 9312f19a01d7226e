/*
 * Shows the clone-failed screen with the bottom bar hidden, and sends a throttled tap on its
 * button to the presenter's clone-again handler together with the host activity.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.failed

import feature.valnetro.ValneTroResultPresenter
import com.solviria.app.core.extensions.throttleClick
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import valnetro.databinding.AbstractButtonBinding

class CloneFailedFragment : BaseValneTroVMFragment<AbstractButtonBinding, ValneTroResultPresenter>(
    layoutId = R.layout.fragment_clone_failed
) {
    companion object {
        fun newInstance() = CloneFailedFragment()
    }

    override fun shouldShowBottomBar(): Boolean {
        return false
    }

    override fun getBindingVariableId(): Int = BR.cloneFailedViewModel

    override fun initObservers() {
        super.initObservers()
    }

    override fun initListeners() {
        super.initListeners()
        viewBinding.button.throttleClick {
            onCloneAgainClicked()
        }
    }

    /**
     * requireActivity() throws if the fragment is no longer attached, so this must only run from
     * the click listener while the view is live.
     */
    private fun onCloneAgainClicked() = viewModel.onClickCloneAgain(requireActivity())
}
