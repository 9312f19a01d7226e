/*
 * Base view model for advance-search child screens. It keeps the shared AdvanceSearchViewModel
 * passed in at construction and exposes it only to subclasses, through a protected getter.
 */
package com.solviria.app.page.search.advance.fragment

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.page.search.advance.AdvanceSearchViewModel

abstract class BaseAdvanceSearchViewModel(private val advanceSearchViewModel: AdvanceSearchViewModel) : BaseViewModel() {

    protected fun getAdvanceSearchViewModel(): AdvanceSearchViewModel = advanceSearchViewModel
}
