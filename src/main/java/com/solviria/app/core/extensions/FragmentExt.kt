/*
 * Like the activity version, but bound to the fragment's view lifecycle, so collection ends when
 * the view is destroyed; call it only while a view exists, since viewLifecycleOwner throws
 * otherwise.
 */
package com.solviria.app.core.extensions

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

inline fun <T> Fragment.collectFlow(
    flow: Flow<T>,
    state: Lifecycle.State = Lifecycle.State.STARTED,
    crossinline action: suspend (T) -> Unit
) = viewLifecycleOwner.lifecycleScope.launch {
    viewLifecycleOwner.repeatOnLifecycle(state) {
        flow.collect {
            action(it)
        }
    }
}
