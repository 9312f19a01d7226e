/*
 * Launches a coroutine in the activity's lifecycleScope that collects the flow only while the
 * lifecycle is at least the given state (STARTED by default), restarting collection on each
 * re-entry, and returns its Job.
 */
package com.solviria.app.core.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

inline fun <T> AppCompatActivity.collectFlow(
    flow: Flow<T>,
    state: Lifecycle.State = Lifecycle.State.STARTED,
    crossinline action: suspend (T) -> Unit
) = lifecycleScope.launch {
    repeatOnLifecycle(state) {
        flow.collect {
            action(it)
        }
    }
}
