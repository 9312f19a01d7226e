/*
 * Base fragment for the search-books pages. Its view model type must extend
 * BaseSearchBooksViewModel, and it reaches the SearchBooksViewModel scoped to the host activity,
 * which every fragment in that activity shares.
 */
package com.solviria.app.page.search.normal.fragment

import androidx.annotation.LayoutRes
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.activityViewModels
import com.solviria.app.core.base.fragment.BaseVMFragment
import com.solviria.app.page.search.normal.SearchBooksViewModel

/**
 * 搜图书页面的基类Fragment
 */
abstract class BaseSearchBooksFragment<VB, BM>
    (@LayoutRes layoutId: Int = 0)
    : BaseVMFragment<VB, BM>(layoutId)
    where VB : ViewDataBinding, BM : BaseSearchBooksViewModel {
    // Activity级别的ViewModel，保持单例
    protected val searchBooksViewModel: SearchBooksViewModel by activityViewModels()

    /**
     * Hands the shared activity-level SearchBooksViewModel to the base class as the factory extra.
     */
    override fun getFactoryExtra(): Any {
        return searchBooksViewModel
    }
}
