package sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import lifecycle.LifecycleTask

/**
 * Turns the app's foreground/background transitions (it is registered with the
 * AppLifecycleManager) into [syncState]: active while the app is in the foreground and the
 * container's business init is done ([initialized]). Only changes are emitted, the first being the
 * first activation; [SyncState.data] is true on the first activation of the process only.
 */
class SyncManager(
    scope: CoroutineScope,
    private val initialized: StateFlow<Boolean>,
) : LifecycleTask {

    private val _syncState = MutableSharedFlow<SyncState>(replay = 1, extraBufferCapacity = 8)
    val syncState: SharedFlow<SyncState> = _syncState.asSharedFlow()

    private var foreground = false
    private var active = false
    private var activations = 0

    init {
        scope.launch {
            initialized.first { it }
            update()
        }
    }

    override fun handleForeground(isFirstForeground: Boolean) {
        foreground = true
        update()
    }

    override fun handleBackground() {
        foreground = false
        update()
    }

    @Synchronized
    private fun update() {
        val nowActive = foreground && initialized.value
        if (nowActive == active) return
        active = nowActive
        _syncState.tryEmit(SyncState(nowActive, nowActive && activations++ == 0))
    }
}
