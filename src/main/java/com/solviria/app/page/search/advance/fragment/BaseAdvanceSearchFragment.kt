/*
 * Base for advance-search child fragments. It fetches the AdvanceSearchViewModel scoped to the
 * host activity and returns it as the factory extra, so every child of one activity receives the
 * same instance.
 */
package com.solviria.app.page.search.advance.fragment

import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.activityViewModels
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.page.search.advance.AdvanceSearchViewModel

abstract class BaseAdvanceSearchFragment<VB : ViewDataBinding, BM: BaseAdvanceSearchViewModel>(
    @LayoutRes contentLayoutId: Int = 0
) : BaseVMFragment<VB, BM>(contentLayoutId) {

    private val searchViewModel: AdvanceSearchViewModel by activityViewModels()

    /**
     * activityViewModels resolves lazily, so the activity-scoped instance is first looked up when
     * the base class asks for this extra.
     */
    override fun getFactoryExtra(): Any? = searchViewModel
}
