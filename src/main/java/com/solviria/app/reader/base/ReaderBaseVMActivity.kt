package com.solviria.app.reader.base

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader

abstract class ReaderBaseVMActivity<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) :
    BaseVMActivity<VB, BM>(layoutId) {
    /**
     * Reader activities get their view models from the factory on Reader.analytics, given the same
     * extra.
     */
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        Reader.getViewModelFactory(extra)

    /** The view model once it is bound (null before), for teardown paths that may run earlier. */
    protected var viewModelOrNull: BM? = null
        private set

    override fun onViewModelBound(viewModel: BM) {
        super.onViewModelBound(viewModel)
        viewModelOrNull = viewModel
    }
}
