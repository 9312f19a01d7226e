/*
 * Supplies CreationExtras lazily, preferring the optional producer's non-null result over the host
 * activity's default extras.
 */
package com.solviria.app.reader.widget

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Evaluated on each call, and requireActivity throws if the fragment is detached at that
        // moment.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
