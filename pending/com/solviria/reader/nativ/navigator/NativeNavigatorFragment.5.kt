package com.solviria.reader.nativ.navigator

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2

class NativeNavigatorFragment :
    NavigatorFragment(),
    h_2,
    a_2 {

    private val currentChapterRelayoutMutex = Mutex()

    // Runs relayout work one at a time, guarded by the chapter relayout mutex.
    private fun launchCurrentChapterRelayout(block: suspend CoroutineScope.() -> Unit): Job {
        // Launched in lifecycleScope, so pending relayouts are cancelled when the fragment's
        // lifecycle is destroyed.
        return lifecycleScope.launch(Dispatchers.IO) {
            currentChapterRelayoutMutex.withLock {
                // coroutineScope keeps the lock held until every child coroutine launched inside
                // block finishes, so relayout work started by one call never overlaps the next.
                coroutineScope(block)
            }
        }
    }
}
