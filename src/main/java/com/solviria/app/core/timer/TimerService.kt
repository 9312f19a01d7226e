package com.solviria.app.core.timer

import kotlinx.coroutines.flow.SharedFlow

/**
 * 定时服务
 */
interface TimerService {
    /**
     * Starting the timer
     *
     * @param durationMillis Time duration (ms)
     * @param fixedTaskId   Tasks with fixed IDs (avoids repeated restarts)
     * @param tag Tasks
     * @return Task ID
     * @throws IllegalArgumentException The parameter is invalid
     */
    fun startTimer(durationMillis: Long, fixedTaskId: String, tag: String): String
    
    /**
     * Gets the status of the specified timing task
     *
     * @param taskId Task ID
     * @return Timer Status
     * @throws TimerException Task does not exist
     */
    @Throws(TimerException::class)
    fun getState(taskId: String): TimerStatus

    
    /**
     * Monitor timing events
     *
     * @return SharedFlow<Event> Timed Event Stream
     */
    fun observeEvents(): SharedFlow<TimerEvent>
    
    /**
     * Stop the specified timer
     *
     * @param taskId Task ID
     * @throws TimerException Task does not exist
     */
    fun stopTimer(taskId: String)
}
