/*
 * Gives callers one shared timer service: getTimer returns the same delegate object every time,
 * and that object forwards each call unchanged.
 */
package com.solviria.app.core.timer

import kotlinx.coroutines.flow.SharedFlow

object TaskTimerProvider {
    fun getTimer(): TimerService = TaskTimerDelegate

    // Forwards every call to a single count-down timer service instance
    private object TaskTimerDelegate : TimerService {
        /**
         * Created on first access of the delegate, so all callers share its timers and one event
         * flow.
         */
        private val service = TimerServiceCountDownImpl()

        override fun startTimer(durationMillis: Long, fixedTaskId: String, tag: String): String =
            service.startTimer(durationMillis, fixedTaskId, tag)

        override fun stopTimer(taskId: String) = service.stopTimer(taskId)

        @Throws(TimerException::class)
        override fun getState(taskId: String): TimerStatus = service.getState(taskId)

        override fun observeEvents(): SharedFlow<TimerEvent> = service.observeEvents()
    }
}
