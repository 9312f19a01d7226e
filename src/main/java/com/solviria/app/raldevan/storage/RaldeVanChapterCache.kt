package com.solviria.app.raldevan.storage

import android.content.Context
import app.raldevan.RaldeVanChapterContent
import java.io.File
import java.security.MessageDigest

/**
 * Chapter files of web books: each chapter is written as a small text file (title line, then the
 * text) that the reader opens like a local book. Files live under the cache directory, one folder per book.
 */
object RaldeVanChapterCache {

    private const val DIR_NAME = "raldevan_chapters"

    /** Writes [content] for [bookId] and returns the file; the same chapter URL reuses its file. */
    fun writeChapterFile(context: Context, bookId: String, content: RaldeVanChapterContent): File {
        val dir = File(File(context.cacheDir, DIR_NAME), safeName(bookId)).apply { mkdirs() }
        val file = File(dir, safeName(content.currentUrl) + ".txt")
        file.writeText(content.title + "\n" + content.textContent, Charsets.UTF_8)
        return file
    }

    private fun safeName(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
