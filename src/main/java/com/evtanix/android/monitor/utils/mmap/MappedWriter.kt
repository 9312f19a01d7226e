/*
 * Writes byte arrays into a memory-mapped file region, logging errors instead of throwing. The
 * first use of the buffer by hasRoomFor, write or flush opens and maps the file and sets the
 * handles that close releases. Writes fill the mapping in sequence from offset 0 and are silently
 * dropped once room runs out.
 */
package com.evtanix.android.monitor.utils.mmap

import java.io.File
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import com.evtanix.android.monitor.utils.MonitorLog

class MappedWriter(private val file: File? = null): IMappedWriter {
    private var randomAccessFile: RandomAccessFile? = null
    private var fileChannel: FileChannel? = null

    companion object

    /**
     * Maps at least 8192 bytes from offset 0: a 100-byte file maps 8192, a 20000-byte file maps
     * 20000.
     */
    private fun createNewBuffer(): MappedByteBuffer? {
        return try {
            if(!ensureFile()) return null
            file ?: return null
            randomAccessFile = RandomAccessFile(file, "rw")
            fileChannel = randomAccessFile?.channel
            val size = randomAccessFile?.channel?.size()?.let { it.coerceAtLeast(8192L) } ?: 8192L
            fileChannel?.map(FileChannel.MapMode.READ_WRITE, 0, size)
        } catch (e: Exception) {
            MonitorLog.logError("Monitor.MappedWriter", e, e.message)
            null
        }
    }

    /**
     * A null result is cached too, so a failed mapping is never retried.
     */
    private val buffer by lazy {
        createNewBuffer().apply {
            if (this == null) {
               MonitorLog.log("Monitor.MappedWriter", "createNewBuffer == null")
            }
        }
    }

    /**
     * For a missing file, returns the result of createNewFile.
     */
    private fun ensureFile(): Boolean {
        file ?: return false
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            return file.createNewFile()
        }
        return true
    }

    override fun hasRoomFor(content: ByteArray?): Boolean {
        try {
            val current = buffer ?: return false
            content ?: return true
            // Strictly less: with 10 bytes remaining, 10 bytes are refused.
            return content.size < current.remaining()
        } catch (e: Exception) {
            MonitorLog.logError("Monitor.MappedWriter", e, e.message)
        }
        // Errors report room, leaving write's own catch to log failures.
        return true
    }


    override fun writeNewline() {
       write("\n".toByteArray())
    }

    /**
     * Does not call flush; before any buffer use there is nothing to close.
     */
    override fun close() {
        try {
            randomAccessFile?.close()
            fileChannel?.close()
        }catch (e: Exception) {
            MonitorLog.logError("Monitor.MappedWriter", e, e.message)
        }
    }

    override fun flush() {
        try {
            buffer?.force()
        }catch (e: Exception) {
            MonitorLog.logError("Monitor.MappedWriter", e, e.message)
        }

    }

    override fun name(): String {
       return file?.name ?: "MappedWriter"
    }

    override fun write(content: ByteArray?) {
        if (!hasRoomFor(content)) return
        try {
            content?.let { buffer?.put(it) }
        }catch (e: Exception) {
            MonitorLog.logError("Monitor.MappedWriter", e, e.message)
        }
    }
}
