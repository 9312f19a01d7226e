package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Activity scope shares the store across fragments. requireActivity throws when the
        // fragment is detached.
        return fragment.requireActivity().viewModelStore
    }
}
