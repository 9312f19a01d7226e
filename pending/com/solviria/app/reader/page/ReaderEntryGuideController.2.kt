package com.solviria.app.reader.page

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.reader.widget.ReaderGuideState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Suspends while the owner is at least resumed and returns only once it is destroyed or the caller
 * is cancelled.
 */
internal suspend fun observeReaderEntryGuide(
    owner: LifecycleOwner,
    eligible: Flow<Boolean>,
    state: ReaderGuideState,
    showWhenReady: suspend () -> Boolean,
    remove: () -> Unit,
) {
    // Survives lifecycle restarts so a guide shown once is still dismissed later.
    var displayed = false
    try {
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            eligible.distinctUntilChanged().collectLatest { isEligible ->
                if (!isEligible) {
                    // Dismisses only a guide shown earlier that is no longer visible.
                    if (displayed && !state.isShown) state.dismiss()
                    remove()
                    return@collectLatest
                }

                if (!state.isShown) {
                    // A false result never clears an earlier success.
                    displayed = showWhenReady() || displayed
                }
            }
        }
    } finally {
        // Runs on destruction and on cancellation, so the guide never outlives this collector.
        remove()
    }
}
