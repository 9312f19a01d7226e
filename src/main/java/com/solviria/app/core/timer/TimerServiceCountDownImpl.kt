/*
 * Runs countdown timers keyed by a caller-supplied task ID, each driven by an Android
 * CountDownTimer that ticks once per second. Task state and the timer objects sit in two
 * concurrent maps under the same ID. Started, Tick, Completed and Stopped events go out through
 * one shared flow, emitted from coroutines on the main-thread scope. startTimer stops any task
 * already using the ID before creating a new one. getState and stopTimer throw TimerException for
 * an ID that is not in the map. Callbacks that find their task gone simply return.
 */
package com.solviria.app.core.timer

import android.os.CountDownTimer
import app.log.ReaderLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * 基于 CountDownTimer 的定时服务实现
 */
class TimerServiceCountDownImpl : TimerService {

    companion object
    
    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the others launched from this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    // 任务状态
    private val tasks = ConcurrentHashMap<String, TimerTask>()
    // 倒计时器
    private val timers = ConcurrentHashMap<String, CountDownTimer>()
    /**
     * With replay 0, collectors only see events emitted after they subscribe. The extra buffer of
     * 10 lets emit go ahead without waiting for slow collectors.
     */
    private val mutableEvents =  MutableSharedFlow<TimerEvent>(replay = 0, extraBufferCapacity = 10)
    private val events = mutableEvents.asSharedFlow()

    
    // 定时任务内部类
    private data class TimerTask(
        val taskId: String,
        val durationMillis: Long,
        var remainingTime: Long,
        var state: TimerStatus,
        val tag: String,
        var startTime: Long,
        val createTime: Long = System.currentTimeMillis()
    )
    
    override fun startTimer(durationMillis: Long, fixedTaskId: String, tag: String): String {
        require(durationMillis > 0) { "定时时长必须大于0" }
        // Both checks run before any map is touched, so a rejected call leaves a running task with
        // the same ID alone.
        require(fixedTaskId.isNotBlank()) { "固定任务ID不能为空" }
        
        // 停止已存在的同ID任务
        tasks.values.find { it.taskId == fixedTaskId }?.let {
            // This cancels the old timer and removes its task, so at most one timer runs per ID.
            stopTimer(it.taskId)
        }
        
        // 启动定时
        return startTimerInternal(durationMillis, fixedTaskId, tag)
    }

    
    // 启动定时器
    private fun startTimerInternal(
        durationMillis: Long,
        taskId: String,
        tag: String
    ): String {
        val timeMillis = System.currentTimeMillis();
        // 创建任务
        val task = TimerTask(
            taskId = taskId,
            durationMillis = durationMillis,
            remainingTime = durationMillis,
            state = TimerStatus.Running(durationMillis, durationMillis, 0),
            tag = tag,
            startTime = timeMillis
        )
        // The task is stored before the timer starts, so the first onTick finds it in the map.
        tasks[taskId] = task
        
        // 创建倒计时器
        val timer = object : CountDownTimer(durationMillis, 1000) {
            override fun onFinish() {
                //If the task is no longer in the map, return
                val lastTask = tasks[taskId] ?: return
                // Ready holds the full duration. getState can read it only until the launched
                // coroutine removes the task.
                lastTask.state =  TimerStatus.Ready(lastTask.durationMillis);
                lastTask.remainingTime = 0;
                val finishedTimer = this
               scope.launch {
                   //1. 发送定时器完成事件
                   mutableEvents.emit(TimerEvent.Completed(taskId, lastTask.durationMillis))
                   ReaderLogger.debug("TimerServiceCountDownImpl", "发送定时器完成事件:${taskId}, ${lastTask.durationMillis}")
                   // 2. 移除任务
                   tasks.remove(taskId, lastTask)
                   timers.remove(taskId, finishedTimer)
               }
            }
            
            // The percentage is the elapsed share of the duration. For example, with 60000 ms
            // total and 45000 ms left, that is 15000 / 60000 * 100 = 25.
            override fun onTick(millisUntilFinished: Long) {
                //If the task is no longer in the map, return
                val lastTask = tasks[taskId] ?: return
                // 进度百分比 = 已用时间 / 总时长 * 100
                val percent = (((lastTask.durationMillis - millisUntilFinished).toFloat() / lastTask.durationMillis) * 100).toInt()
                // 1. 更新剩余时间和状态
                lastTask.remainingTime = millisUntilFinished
                // Only a Running state is refreshed, so a tick never overwrites a state set
                // elsewhere.
                if (lastTask.state is TimerStatus.Running) {
                    lastTask.state = TimerStatus.Running(lastTask.durationMillis, millisUntilFinished, percent)
                }
                // 2. 发送 tick 事件
                scope.launch {
                    mutableEvents.emit(TimerEvent.Tick(taskId, millisUntilFinished, percent))
                }
            }
        }
        
        timers[taskId] = timer
        // Started is emitted from a launched coroutine, after start() has already been called.
        timer.start()

        //3. 发送定时启动事件
        scope.launch {
            mutableEvents.emit(TimerEvent.Started(taskId, durationMillis, tag))
        }

        return taskId
    }

    @Throws(TimerException::class)
    override fun getState(taskId: String): TimerStatus {
        //If the task does not exist, throw TimerException
        val task = tasks[taskId] ?: throw TimerException(TimerException.ERROR_TASK_NOT_FOUND, "定时任务不存在: $taskId")
        return task.state
    }

    override fun observeEvents(): SharedFlow<TimerEvent> {
        return events;
    }

    /**
     * Completed tasks have been removed from the map, so stopping one also throws.
     */
    override fun stopTimer(taskId: String) {
        //If the task does not exist, throw TimerException

        val task = tasks[taskId] ?: throw TimerException(TimerException.ERROR_TASK_NOT_FOUND, "定时任务不存在: $taskId")
        //1. 将状态设为 Idle
        task.state = TimerStatus.Idle;
        // Cancelling stops further onTick and onFinish calls for this timer.
        timers.remove(taskId)?.cancel()
        //2. 移除任务
        tasks.remove(taskId)
        //3. 发送停止事件
        scope.launch {
            ReaderLogger.debug("TimerServiceCountDownImpl", "发送定时Stop事件")
            mutableEvents.emit(TimerEvent.Stopped(taskId))
        }
    }
}
