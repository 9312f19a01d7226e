/*
 * Ties a uri to a shared flow of process states and an optional job.
 */
package rag

import com.solviria.app.reader.manager.rag.model.RagProcessState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

data class RagTask(
    val uri: String,
    val sharedFlow: MutableSharedFlow<RagProcessState>,
    var job: Job? = null
) {
    fun emit(state: RagProcessState) {
        // tryEmit never suspends, and its Boolean result is not checked.
        sharedFlow.tryEmit(state)
    }
}
