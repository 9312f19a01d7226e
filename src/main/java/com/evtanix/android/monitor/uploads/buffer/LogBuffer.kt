/*
 * Contract for a message buffer: add, measure size, flush, schedule cleanup.
 */
package com.evtanix.android.monitor.uploads.buffer

interface LogBuffer<T> {
    fun addMessage(message: T?)

    fun getSize(): Int

    fun flush()

    fun scheduleCleanup()
}
