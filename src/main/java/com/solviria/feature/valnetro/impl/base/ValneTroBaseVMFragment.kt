/*
 * Base fragment for the voice feature that passes view-model factory creation to the
 * ValneTroService found in ServiceLocator, along with the extra argument.
 */
package com.solviria.feature.valnetro.impl.base

import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.core.base.viewmodel.BaseViewModel
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService

abstract class ValneTroBaseVMFragment<VB : ViewDataBinding, BM : BaseViewModel>(
    @LayoutRes layoutId: Int = 0
) : BaseVMFragment<VB, BM>(layoutId) {

    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory {
        // The lookup runs each time a factory is needed, so ValneTroService has to be registered
        // before any subclass creates its view model.
        return ServiceLocator.getService(ValneTroService::class.java)
            .createViewModelFactory(extra)
    }

}
