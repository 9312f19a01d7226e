/*
 * Runs in the owner's lifecycle scope, so destroying the owner or cancelling the returned Job
 * before a session appears means bind never runs; later session values are ignored.
 */
package com.solviria.app.reader.page

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

fun <T> observeReaderSessionWhenReady(
    owner: LifecycleOwner,
    session: StateFlow<T?>,
    bind: (T) -> Unit
): Job {
    return owner.lifecycleScope.launch {
        // Waits for the first non-null session, binds it once and stops.
        val readerSession = session.filterNotNull().first()
        bind(readerSession)
    }
}
