package com.solviria.app.reader.manager.rag

import com.solviria.app.reader.manager.rag.model.RagProcessState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import rag.RagTask

/**
 * One RAG task per book URI, kept for the whole process so a build started in one reader session
 * is still followed (and its last state replayed) when the book is opened again.
 */
object RagTaskManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val tasks = ConcurrentHashMap<String, RagTask>()

    /** The task of [uri], created with an empty state (one state replayed; a newer one replaces it). */
    fun getOrCreateTask(uri: String): RagTask = tasks.getOrPut(uri) {
        RagTask(uri, MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST))
    }

    /** Runs [process] for the task of [uri], unless a run of that task is still going on. */
    fun startTask(uri: String, process: suspend (RagTask) -> Unit) {
        val task = getOrCreateTask(uri)
        synchronized(task) {
            if (task.job?.isActive == true) return
            task.job = scope.launch { process(task) }
        }
    }
}
