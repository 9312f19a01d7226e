package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Used by [Fragment.activityViewModels] to create a creation extras producer that falls back to the
 * [androidx.lifecycle.HasDefaultViewModelProviderFactory.defaultViewModelCreationExtras]
 * of the host activity.
 */
class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        // A caller-supplied producer wins; its result is used even if it differs from the
        // activity's extras.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
