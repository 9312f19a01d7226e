/*
 * Base view model for the search-books pages; it is built with the activity-level
 * SearchBooksViewModel and exposes it to subclasses.
 */
package com.solviria.app.page.search.normal.fragment

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.page.search.normal.SearchBooksViewModel

abstract class BaseSearchBooksViewModel(
    protected val searchBooksViewModel: SearchBooksViewModel
) : BaseViewModel()
