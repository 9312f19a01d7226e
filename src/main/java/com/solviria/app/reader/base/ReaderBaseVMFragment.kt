/*
 * Base for reader fragments that pair a data binding with a view model. It supplies view models
 * from the reader module's factory, using the extra it is given.
 */
package com.solviria.app.reader.base

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader

abstract class ReaderBaseVMFragment<VB : ViewDataBinding, BM : BaseViewModel>(
    layoutId: Int = 0
) :
    BaseVMFragment<VB, BM>(layoutId) {
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        Reader.getViewModelFactory(extra)
}
