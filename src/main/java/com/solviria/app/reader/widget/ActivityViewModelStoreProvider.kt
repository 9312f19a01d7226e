/*
 * Lazily yields the host activity's ViewModelStore, so view models kept there are scoped to the
 * activity rather than this fragment.
 */
package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke() = fragment.requireActivity().viewModelStore
}
