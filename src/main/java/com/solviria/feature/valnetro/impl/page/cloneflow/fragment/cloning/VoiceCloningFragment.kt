/*
 * Screen shown while a voice sample is being cloned: it binds VoiceCloningViewModel to the layout,
 * mirrors its tip text and check-later flag into the views, and sends card taps back to it. It
 * hides both bars and asks the host for full screen.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.cloning

import android.view.View
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.throttleClick
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import valnetro.databinding.AbstractCloningBinding

class VoiceCloningFragment : BaseValneTroVMFragment<AbstractCloningBinding, VoiceCloningViewModel>(R.layout.fragment_voice_cloning) {

    override fun getBindingVariableId(): Int {
        return BR.cloningViewModel
    }

    override fun initListeners() {
        // Super first, so the host chrome is set before this step's card listener is added.
        super.initListeners()
        viewBinding.card.throttleClick {
            viewModel.onClickCheckLaterBtn()
        }
    }

    override fun initObservers() {
        super.initObservers()
        collectFlow(viewModel.cloningTipFlow) {
            viewBinding.subtitleText.text = it
        }
        collectFlow(viewModel.checkLaterVisibleFlow) {
            // INVISIBLE rather than GONE keeps the card's space, so the layout doesn't shift when
            // the card appears after the task is created.
            viewBinding.card.visibility = if (it) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun shouldShowLoadingHint(): Boolean = true
    override fun shouldShowBottomBar(): Boolean = false
    override fun shouldShowTopBar(): Boolean = false

    companion object {
        fun newInstance(): VoiceCloningFragment = VoiceCloningFragment()
    }
}
