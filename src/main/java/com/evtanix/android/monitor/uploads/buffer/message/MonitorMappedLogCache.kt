/*
 * Stores log items in a memory-mapped file through a lazily created MappedWriter. append keeps
 * each item in the in-memory list and writes its content followed by a newline, and parseLine
 * reads such lines back through fromLine.
 */
package com.evtanix.android.monitor.uploads.buffer.message

import com.evtanix.android.monitor.utils.mmap.IMappedWriter
import com.evtanix.android.monitor.utils.mmap.MappedWriter
import app.logging.zip.FileLogCache
import app.logging.zip.LogItem
import java.io.File

/**
 * mmap方式日志存储
 */
class MonitorMappedLogCache(
    file: File?,
    private val messages: MutableList<LogItem>? = ArrayList()
) : FileLogCache(file, messages) {

    private val mappedWriter: IMappedWriter? by lazy {
        MappedWriter(file)
    }

    override fun parseLine(line: String): LogItem? {
        return MonitorMappedLogMessage.fromLine(line)
    }

    /**
     * The item is added to the list even when no writer exists. The result reports only whether a
     * writer was available, not whether the write succeeded.
     */
    override fun append(logMessage: LogItem?): Boolean {
        logMessage?.let { messages?.add(it) }
        return mappedWriter?.let {
            if (logMessage != null) {
                it.write(logMessage.getLogMessageContent()?.toByteArray())
                it.writeNewline()
            }
            true
        }?: false
    }

    /**
     * Flushes before closing so that written bytes reach the file first.
     */
    override fun close() {
        mappedWriter?.flush()
        mappedWriter?.close()
    }

    /** Whether [content] still fits the mapped file (append then writes it). */
    fun writeBytes(content: ByteArray?): Boolean {
        return mappedWriter?.hasRoomFor(content)?: false
    }

    override fun name(): String {
        return mappedWriter?.name()?: "FileLogCache"
    }

}
