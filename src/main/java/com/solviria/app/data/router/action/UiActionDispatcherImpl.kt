/*
 * Publishes dispatched UI actions to collectors through a shared flow, emitting from the given
 * scope so that the non-suspending dispatch can call emit.
 */
package com.solviria.app.data.router.action

import com.solviria.app.core.utils.createSharedFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class UiActionDispatcherImpl(
    private val scope: CoroutineScope
) : UiActionDispatcher {

    private val actions = createSharedFlow<UiAction>()

    override fun dispatch(action: UiAction) {
        scope.launch {
            actions.emit(action)
        }
    }

    /**
     * Read-only view for collectors; dispatch is the only place that writes to the flow.
     */
    val actionFlow = actions.asSharedFlow()
}
