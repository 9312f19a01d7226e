/*
 * Defines the events a timer publishes for a task, one data class per stage, each carrying the
 * values that stage reports.
 */
package com.solviria.app.core.timer

/**
 * Subclasses override taskId in their constructors, so it takes part in data-class equality, copy
 * and toString.
 */
sealed class TimerEvent(open val taskId: String) {
    data class Started(override val taskId: String, val durationMillis: Long, val tag: String) : TimerEvent(taskId)
    data class Tick(override val taskId: String, val remainingTime: Long, val progress: Int) : TimerEvent(taskId)
    data class Stopped(override val taskId: String) : TimerEvent(taskId)
    data class Completed(override val taskId: String, val totalTimer: Long) : TimerEvent(taskId)
    data class Error(override val taskId: String, val error: TimerException) : TimerEvent(taskId)
    data class Paused(override val taskId: String, val remainingTime: Long) : TimerEvent(taskId)
    data class Resumed(override val taskId: String, val remainingTime: Long) : TimerEvent(taskId)
}
