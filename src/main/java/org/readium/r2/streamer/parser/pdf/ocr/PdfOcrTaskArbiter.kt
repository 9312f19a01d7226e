/*
 * Runs OCR work one task at a time on a single background coroutine, always taking the queued task
 * with the lowest priority value and breaking ties by submission order. Each submit returns a
 * Handle that can await the result, or cancel or reprioritize the task while it is still queued.
 * whenDrained drops an owner's queued tasks and runs its callback once that owner has no running
 * task.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.IdentityHashMap
import java.util.PriorityQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal object PdfOcrTaskArbiter {
    /**
     * A lower value runs first, so a TTS_BLOCKING task (0) queued after a VIEWPORT_BACKWARD task
     * (4) still runs before it.
     */
    enum class Priority(val value: Int) {
        TTS_BLOCKING(0),
        VIEWPORT_CURRENT(1),
        TTS_PREFETCH(2),
        VIEWPORT_FORWARD(3),
        VIEWPORT_BACKWARD(4),
        SUPPORT_SAMPLE(5),
    }

    class Handle<T> internal constructor(
        private val task: Task2,
    ) {
        @Suppress("UNCHECKED_CAST")
        val result: CompletableDeferred<T> get() = task.result as CompletableDeferred<T>

        fun cancel() {
            cancelTask(task)
        }

        fun setPriority(priority: Priority) {
            reprioritize(task, priority)
        }
    }

    class Task2(
        val owner: Any,
        var priority: Priority,
        val sequence: Long,
        val action: suspend () -> Any?,
        val result: CompletableDeferred<Any?> = CompletableDeferred(),
    )

    private val lock = Any()
    /**
     * Conflated, so many sends collapse into one pending wakeup; nothing is lost, because the
     * worker polls the queue again after each wakeup.
     */
    private val signal = Channel<Unit>(capacity = Channel.CONFLATED)
    private val queue = PriorityQueue<Task2>(
        compareBy<Task2>({ it.priority.value }, { it.sequence })
    )
    private val drainCallbacks = IdentityHashMap<Any, MutableList<() -> Unit>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var currentTask: Task2? = null
    private var sequence = 0L

    init {
        scope.launch {
            while (isActive) {
                // Setting currentTask under the same lock as the poll means whenDrained always
                // sees a task as either queued or running.
                val next = synchronized(lock) { queue.poll()?.also { currentTask = it } }
                if (next == null) {
                    signal.receive()
                    continue
                }

                try {
                    next.result.complete(next.action())
                } catch (error: Throwable) {
                    next.result.completeExceptionally(error)
                } finally {
                    val callbacks = synchronized(lock) {
                        check(currentTask === next)
                        currentTask = null
                        // Callbacks are removed under the lock and run after it is released, and
                        // runCatching keeps one failing callback from skipping the rest or ending
                        // the worker loop.
                        drainCallbacks.remove(next.owner).orEmpty()
                    }
                    callbacks.forEach { runCatching(it) }
                }
            }
        }
    }

    fun <T> submit(owner: Any, priority: Priority, action: suspend () -> T): Handle<T> {
        val task = synchronized(lock) {
            Task2(owner, priority, sequence++, { action() }).also(queue::add)
        }
        signal.trySend(Unit)
        return Handle(task)
    }

    fun whenDrained(owner: Any, onDrained: () -> Unit) {
        val pending = mutableListOf<Task2>()
        val ready = synchronized(lock) {
            // Removes and collects every queued task of this owner, matching owners by identity,
            // like the callback map does.
            queue.removeIf { task -> (task.owner === owner).also { if (it) pending.add(task) } }
            if (currentTask?.owner === owner) {
                drainCallbacks.getOrPut(owner) { mutableListOf() } += onDrained
                false
            } else {
                true
            }
        }
        pending.forEach { task -> task.result.cancel() }
        if (ready) onDrained()
    }

    private fun cancelTask(task: Task2) = synchronized(lock) {
        // Only a task that is still queued gets cancelled; a task that is already running finishes
        // normally.
        if (queue.remove(task)) task.result.cancel()
    }

    private fun reprioritize(task: Task2, priority: Priority) = synchronized(lock) {
        if (queue.remove(task)) {
            task.priority = priority
            queue.add(task)
            signal.trySend(Unit)
        }
    }
}
