/*
 * Runs suspend blocks one at a time, in the order they were enqueued, on a scope built from the
 * given dispatcher and a SupervisorJob. A single consumer coroutine started in init reads the
 * unlimited channel and finishes each task before taking the next. enqueue, enqueueDeferred and
 * enqueueAndAwait differ only in whether a CompletableDeferred receives the result.
 */
package com.solviria.app.reader.utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * 一个简单的协程串行队列。
 *
 * 在指定的 [CoroutineDispatcher] 上创建一个串行任务队列，
 * 调用 [enqueue] 将任务追加到队列末尾，
 * 调用 [enqueueDeferred] 将任务追加到队列末尾，并返回一个 [Deferred] 用于等待任务执行结果。
 *
 * @param dispatcher 任务执行的线程调度器
 */
class CoroutineQueue internal constructor(
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * Unlimited capacity means trySendBlocking never waits for space; getOrThrow raises only if
     * the send itself fails.
     */
    private val tasks = Channel<Task<*>>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (task in tasks) {
                supervisorScope {
                    task.invoke()
                }
            }
        }
    }

    /**
     * 将任务入队，并返回一个 [Deferred]，可用于等待任务执行结果。
     *
     * @param block 要执行的任务
     * @return 用于获取任务执行结果的 [Deferred]
     */
    fun <T> enqueueDeferred(block: suspend () -> T): Deferred<T> {
        val taskDeferred = CompletableDeferred<T>()

        val task = Task(task = block, deferred = taskDeferred)

        tasks.trySendBlocking(task).getOrThrow()

        return taskDeferred
    }

    /**
     * 将任务入队，并挂起当前协程等待任务执行完毕。
     *
     * @param block 要执行的任务
     * @return 任务的执行结果
     */
    suspend fun <T> enqueueAndAwait(block: suspend () -> T): T {
        // Cancelling the awaiting caller neither removes nor cancels the queued task; it still
        // runs in its turn.
        return enqueueDeferred(block).await()
    }

    /**
     * 将任务入队，不等待执行结果。
     *
     * @param block 要执行的任务
     */
    fun enqueue(block: suspend () -> Unit) {
        tasks.trySendBlocking(Task(task = block)).getOrThrow()
    }

    private class Task<T>(
        private val task: suspend () -> T,
        private val deferred: CompletableDeferred<T>? = null,
    ) {
        suspend fun invoke() {
            try {
                val result = task()
                deferred?.complete(result)
            } catch (e: Exception) {
                deferred?.completeExceptionally(e)
            }
        }
    }
}
