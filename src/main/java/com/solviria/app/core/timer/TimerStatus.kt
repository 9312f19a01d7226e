/*
 * Models a queried timer state; Ready is a plain class, so two Ready values compare by identity.
 */
package com.solviria.app.core.timer

sealed class TimerStatus {
    object Idle : TimerStatus()
    class Ready(val totalDuration: Long) : TimerStatus()
    data class Running(
        val totalDuration: Long,
        val remainingTime: Long,
        val progress: Int
    ) : TimerStatus()

    companion object
}
