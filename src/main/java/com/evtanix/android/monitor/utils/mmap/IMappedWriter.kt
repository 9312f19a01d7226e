/*
 * Contract for a named byte writer that reports remaining room, flushes and closes.
 */
package com.evtanix.android.monitor.utils.mmap

interface IMappedWriter {
    fun hasRoomFor(content: ByteArray?): Boolean

    fun writeNewline()

    fun close()

    fun flush()

    fun name(): String

    fun write(content: ByteArray?)
}
