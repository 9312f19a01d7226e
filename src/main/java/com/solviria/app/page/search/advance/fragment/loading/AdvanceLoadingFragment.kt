/*
 * Fragment that inflates the advance loading layout and binds variable id 5. It registers no
 * observers or listeners, and its companion builds a navigation destination for it.
 */
package com.solviria.app.page.search.advance.fragment.loading

import com.solviria.app.R
import com.solviria.app.page.search.advance.fragment.BaseAdvanceSearchFragment
import app.binding3.LottieButtonBinding
import app.navigation.FragmentDestination
import app.search.advance.AdvanceSearchFragment

class AdvanceLoadingFragment : BaseAdvanceSearchFragment<LottieButtonBinding, AdvanceSearchFragment>(R.layout.fragment_advance_loading) {

    override fun getBindingVariableId(): Int {
        return 5
    }

    override fun initObservers() {

    }

    override fun initListeners() {

    }

    companion object{
        /**
         * The destination names only the class and carries no arguments.
         */
        fun createRoute(): FragmentDestination = FragmentDestination(
            AdvanceLoadingFragment::class
        )
    }
}
