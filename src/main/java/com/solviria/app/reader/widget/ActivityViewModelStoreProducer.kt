package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Used by [Fragment.activityViewModels] to create a view model store producer that reads the
 * view model store of the host activity.
 */
class ActivityViewModelStoreProducer(
    private val fragment: Fragment
) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore {
        // Throws if the fragment is not attached to an activity, so call only while attached.
        return fragment.requireActivity().viewModelStore
    }
}
