/*
 * Stream helpers that either read or skip an exact number of bytes, or throw EOFException.
 */
package com.solviria.reader.nativ.legado.model.localBook

import java.io.EOFException
import java.io.InputStream

fun InputStream.readFully(bytes: ByteArray) {
    var offset = 0
    while (offset < bytes.size) {
        val read = read(bytes, offset, bytes.size - offset)
        if (read < 0) {
            throw EOFException("章节正文读取不完整，已读取 $offset 字节")
        }
        offset += read
    }
}

fun InputStream.skipFully(count: Long) {
    var remaining = count
    while (remaining > 0L) {
        // skip may return 0 before the end, so a single read() tells a stall from EOF and consumes
        // one byte.
        val skipped = skip(remaining)
        if (skipped > 0L) {
            remaining -= skipped
        } else if (read() == -1) {
            throw EOFException("无法跳过 $count 字节")
        } else {
            remaining--
        }
    }
}
