package com.solviria.feature.valnetro.impl.base

import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.base.viewmodel.BaseViewModel
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService

abstract class ValneTroBaseVMActivity<VB : ViewDataBinding, BM : BaseViewModel>(
    @LayoutRes layoutId: Int = 0
) : BaseVMActivity<VB, BM>(layoutId) {

    /**
     * View models come from the ValneTroService registered in ServiceLocator, so that service
     * must be registered before this screen creates its view model.
     */
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory {
        return ServiceLocator.getService(ValneTroService::class.java)
            .createViewModelFactory(extra)
    }

}
