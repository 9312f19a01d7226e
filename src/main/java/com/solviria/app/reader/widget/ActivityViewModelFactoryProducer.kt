package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Used by [Fragment.activityViewModels] to create a factory producer that reads the
 * [androidx.lifecycle.HasDefaultViewModelProviderFactory.getDefaultViewModelProviderFactory]
 * method from the host activity.
 */
class ActivityViewModelFactoryProducer(
    private val fragment: Fragment
) : Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory {
        // Throws when detached; the factory comes from the activity, so view models match those
        // the activity creates.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
