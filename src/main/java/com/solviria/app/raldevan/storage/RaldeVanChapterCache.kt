package com.solviria.app.raldevan.storage

import android.content.Context
import android.text.TextUtils
import app.raldevan.RaldeVanChapterContent
import java.io.File
import java.security.MessageDigest

/**
 * Chapter files of web books: each chapter is written as a small HTML file that the reader opens
 * like a local book. Files live under the cache directory, one folder per book.
 */
object RaldeVanChapterCache {

    private const val DIR_NAME = "raldevan_chapters"

    /** Writes [content] for [bookId] and returns the file; the same chapter URL reuses its file. */
    fun writeChapterFile(context: Context, bookId: String, content: RaldeVanChapterContent): File {
        val dir = File(File(context.cacheDir, DIR_NAME), safeName(bookId)).apply { mkdirs() }
        val file = File(dir, safeName(content.currentUrl) + ".html")
        file.writeText(toHtml(content), Charsets.UTF_8)
        return file
    }

    /** The stored HTML when present, otherwise the text with one paragraph per line. */
    internal fun toHtml(content: RaldeVanChapterContent): String {
        val title = TextUtils.htmlEncode(content.title)
        val body = content.contentHtml?.takeIf { it.isNotBlank() }
            ?: content.textContent.lines().filter { it.isNotBlank() }
                .joinToString("\n") { "<p>${TextUtils.htmlEncode(it.trim())}</p>" }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>$title</title></head>" +
            "<body><h1>$title</h1>\n$body\n</body></html>"
    }

    private fun safeName(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
