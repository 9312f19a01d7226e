/*
 * Runs download tasks in the given coroutine scope, never more than maxConcurrent at a time, and
 * keeps one task instance per uniqueId. submit registers a task in tasksById, queues it by
 * priority and calls scheduleNext. scheduleNext takes high-priority tasks before low ones and
 * launches each through startTaskLocked. When a launched coroutine ends, its finally block runs
 * onTaskFinished, which frees the slot, may fire the callback and schedules again. Queues and
 * runningCount change only while the mutex is held.
 */
package com.solviria.app.core.handler.download

import app.log.ReaderLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DownloadScheduler(
    private val scope: CoroutineScope,
    private val maxConcurrent: Int,
    private val execute: suspend (IDownloader.DownloadTask) -> Unit,
    private val onTaskFinishedCallback: (IDownloader.DownloadTask) -> Unit
) {

    companion object {
        private const val TAG = "DownloadScheduler"
    }

    private val mutex = Mutex()
    /**
     * Counts launched coroutines whose onTaskFinished has not yet run, so a cancelled task keeps
     * its slot until its finally block completes.
     */
    private var runningCount = 0

    // 等待队列：高优先级优先于低优先级，二者都是 FIFO
    private val highQueue = ArrayDeque<IDownloader.DownloadTask>()
    private val lowQueue = ArrayDeque<IDownloader.DownloadTask>()

    // 全量状态表（表示“这个任务的唯一实例”，用于去重、升级优先级、取消控制）
    private val tasksById = ConcurrentHashMap<String, IDownloader.DownloadTask>()

    // 执行中的 Job 表，用于取消执行
    private val jobsById = ConcurrentHashMap<String, Job>()

    suspend fun cancel(uniqueId: String) {
        cancelTask(uniqueId)
    }

    /**
     * 取消任务并等待对应执行协程真正退出。
     */
    suspend fun cancelAndJoin(uniqueId: String) {
        // cancelTask returns a job only while the id is still registered. A repeated cancelAndJoin
        // finds nothing there, so it falls back to jobsById and still waits for a coroutine that
        // is still running.
        val job = cancelTask(uniqueId) ?: jobsById[uniqueId]
        job?.join()
    }

    private suspend fun cancelTask(uniqueId: String): Job? {
        return mutex.withLock {
            // Once the entry is gone, the later remove(uniqueId, task) in onTaskFinished finds
            // nothing, and containsKey is false unless the id was resubmitted. In that case the
            // callback still fires.
            val task = tasksById.remove(uniqueId)
            if (task != null) {
                ReaderLogger.info(TAG, "cancel task: id=$uniqueId state=${task.state}")
                // 1) 执行中：取消协程，等待 finally 中调用 onTaskFinished
                task.job?.cancel()
                // 2) 等待中：从队列中删除，不再调度
                highQueue.remove(task)
                // A task sits in at most one queue, and a running task sits in neither, so
                // removing it from both is harmless.
                lowQueue.remove(task)
                return@withLock task.job
            }
            return@withLock null
        }
    }

    /**
     * 将新任务放入等待队列。
     */
    private fun enqueueWaiting(task: IDownloader.DownloadTask) {
        when (task.priority) {
            IDownloader.DownloadPriority.LOW -> lowQueue.addLast(task)
            IDownloader.DownloadPriority.HIGH -> highQueue.addLast(task)
        }
        ReaderLogger.debug(TAG, "enter waiting queue: id=${task.params.uniqueId} priority=${task.priority}")
        // tryEmit does not suspend, so no one waits on the flow while the mutex is held.
        task.flow.tryEmit(IDownloader.DownloadEvent.Idle)
    }

    /**
     * 执行协程结束 & callback
     */
    private suspend fun onTaskFinished(task: IDownloader.DownloadTask) {
        val uniqueId = task.params.uniqueId
        mutex.withLock {
            // Balances the increment in startTaskLocked for every launched task, whether it
            // completed, failed or was cancelled.
            runningCount--
            tasksById.remove(uniqueId, task)
            ReaderLogger.info(TAG, "task finished: id=$uniqueId running=$runningCount, try schedule next")
            // A task resubmitted under the same id keeps the entries its cleanup would remove.
            if (!tasksById.containsKey(uniqueId)) onTaskFinishedCallback(task)
            // 尝试拉起下一个等待任务
            scheduleNext()
        }
    }

    /**
     * 从等待队列中按优先级调度尽可能多的任务（受 maxConcurrent 限制）。
     */
    private fun scheduleNext() {
        ReaderLogger.debug(
            TAG,
            "schedule check: running=$runningCount / max=$maxConcurrent highQueue=${highQueue.size} lowQueue=${lowQueue.size}"
        )
        // Fills every free slot. With max 3, one running, high [A] and low [B, C], it starts A and
        // then B and leaves C waiting.
        while (runningCount < maxConcurrent) {
            // 从 high 队列取任务，没有才取 low
            val next = highQueue.removeFirstOrNull() ?: lowQueue.removeFirstOrNull()
            if (next == null) {
                ReaderLogger.debug(TAG, "no waiting task, schedule stop")
                return
            }
            startTaskLocked(next)
        }
    }

    /**
     * 启动任务执行（调用方需持有 mutex）。
     *
     * @param task 待执行任务
     */
    private fun startTaskLocked(task: IDownloader.DownloadTask) {
        val uniqueId = task.params.uniqueId
        // The count rises before launch so that the loop in scheduleNext sees the slot as taken.
        runningCount++
        task.state = IDownloader.DownloadTask.State.RUNNING
        ReaderLogger.info(TAG, "start task: id=$uniqueId priority=${task.priority} running=$runningCount")
        // 在已有的 scope 中启动协程执行任务
        val job = scope.launch {
            try {
                // A zero-progress event is emitted before execute runs, so collectors see the
                // start.
                task.flow.emit(IDownloader.DownloadEvent.Progress(0L, -1L))
                execute(task)
            } catch (c: CancellationException) {
                ReaderLogger.info(TAG, "task cancelled during execution: id=$uniqueId")
                // Both catch blocks only log and rethrow, so the coroutine still ends as cancelled
                // or failed.
                throw c
            } catch (e: Exception) {
                ReaderLogger.warn(TAG, "task execution error: id=$uniqueId msg=${e.message}")
                throw e
            } finally {
                // A cancelled coroutine could not suspend on the mutex here without
                // NonCancellable. onTaskFinished would then never run, and its slot would never be
                // freed.
                withContext(NonCancellable) {
                    onTaskFinished(task)
                }
            }
        }
        task.job = job
        jobsById[uniqueId] = job
        // Removes only this job, so a job started later under the same id stays reachable for
        // cancelAndJoin.
        job.invokeOnCompletion {
            jobsById.remove(uniqueId, job)
        }
    }

    /**
     * 将任务从 LOW 队列移动到 HIGH 队列头部（仅处理 WAITING 任务）。
     */
    private fun upgradePriority(task: IDownloader.DownloadTask) {
        val uniqueId = task.params.uniqueId
        lowQueue.remove(task) // 从原来的 low 队列拿出来
        task.priority = IDownloader.DownloadPriority.HIGH
        // addFirst puts the upgraded task ahead of HIGH tasks that were already waiting.
        highQueue.addFirst(task) // 放到 high 队列的最前面
        ReaderLogger.info(TAG, "task upgraded & moved to highQueue head: id=$uniqueId")
    }

    /**
     * 提交一个新的下载请求到调度器。
     *
     * 行为说明：
     * - 若任务已存在且仍在等待中，且新优先级为 HIGH，若旧优先级不是 HIGH，则将其升级为 HIGH（并移动到高优队列头部）。
     * - 若任务已存在（包含 WAITING/RUNNING），直接返回现有任务，不重复入队。
     * - 若任务不存在，则创建新任务，顺序执行：
     *   1) 创建任务并登记到 [tasksById]。
     *   2) 将任务推入等待队列（高/低）。
     *   3) 尝试调度（见 [scheduleNext]）。
     *
     * @param task 新建任务。
     * @return 已存在或新创建的任务，均为同一任务 ID 的唯一实例。
     */
    suspend fun submit(task: IDownloader.DownloadTask): IDownloader.DownloadTask {
        mutex.withLock {
            val uniqueId = task.params.uniqueId

            ReaderLogger.debug(TAG, "submit task: id=$uniqueId priority=${task.priority}")

            // 先看现有任务
            val existing = tasksById[uniqueId]
            if (existing != null) {
                // 1) 若是等待中且需要升级为 HIGH 优先级，则处理升级
                if (existing.state == IDownloader.DownloadTask.State.WAITING && existing.priority != IDownloader.DownloadPriority.HIGH && task.priority == IDownloader.DownloadPriority.HIGH) {
                    ReaderLogger.info(TAG, "upgrade priority LOW -> HIGH: id=$uniqueId")
                    upgradePriority(existing)
                    return existing
                }
                // 2) 若已存在（无论 WAITING 或 RUNNING），均不重复提交，直接返回已存在实例
                ReaderLogger.debug(
                    TAG, "reuse existing task: id=$uniqueId state=${existing.state} priority=${existing.priority}"
                )
                return existing
            }

            // 否则是新任务 -> 创建、登记、入队、尝试调度
            tasksById[uniqueId] = task
            enqueueWaiting(task)
            ReaderLogger.debug(
                TAG, "task enqueued: id=$uniqueId priority=${task.priority} highQueue=${highQueue.size} lowQueue=${lowQueue.size}"
            )
            // May start the new task at once, so the returned task can already be RUNNING.
            scheduleNext()
            return task
        }
    }

}
