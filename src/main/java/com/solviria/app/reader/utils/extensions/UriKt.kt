/*
 * Provides a local File for a Uri. toFileOrCopy first tries to map the Uri to an existing file
 * under the app's files or cache directory and returns it paired with false. Otherwise
 * copyToTempFile streams the content into a uniquely named file in the given directory and pairs
 * it with true, marking a copy. Failures to open or copy come back as ContentResolverError values
 * inside a Try.
 */
@file:JvmName("UriKt")

package com.solviria.app.reader.utils.extensions

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.reader.utils.copyStreamToFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import log.Logger.log as D
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.content.ContentResolverError

suspend fun Uri.copyToTempFile(context: Context, dir: File): Try<File, ContentResolverError> {
    val id = UUID.randomUUID().toString()
    // The random UUID keeps repeated copies of the same Uri apart. The text after the dot is
    // whatever fileNameFromUri returns.
    val file = File(dir, "$id.${fileNameFromUri(context)}")

    val inputStream = try {
        context.contentResolver.openInputStream(this)
    } catch (e: FileNotFoundException) {
        // A missing file maps to FileNotFound, a null stream to NotAvailable, and an IOException
        // while copying to IO.
        return Try.failure(ContentResolverError.FileNotFound(e))
    }

    if (inputStream == null)
        return Try.failure(ContentResolverError.NotAvailable())

    return try {
        D("Uri", "copy to temp file start")
        inputStream.copyStreamToFile(file)
        D("Uri", "copy to temp file end")
        Try.success(file)
    } catch (e: IOException) {
        Try.failure(ContentResolverError.IO(e))
    }
}

private fun Uri.fileNameFromUri(context: Context): String? {
    // Only content URIs are queried for a display name. For example, a display name "book.epub"
    // yields "epub", while a blank extension falls through to the path.
    if (scheme == "content") {
        val extension = try {
            context.contentResolver.queryColumn(this, OpenableColumns.DISPLAY_NAME)
                ?.let { File(it).extension.takeIf { it.isNotBlank() } }
        } catch (e: Exception) {
            null
        }
        if (extension != null) return extension
    }
    // Falls back to the URI path when the display name gives no extension
    return path?.let { File(it).extension }
}

private fun File.isInAppDirectory(context: Context): Boolean {
    val filePath = this.absolutePath
    val appFilesDir = context.filesDir.absolutePath
    val appCacheDir = context.cacheDir.absolutePath
    // This is a plain prefix test on absolute paths against the app's files and cache directories.
    return filePath.startsWith(appFilesDir) || filePath.startsWith(appCacheDir)
}

private fun ContentResolver.queryColumn(uri: Uri, columnName: String): String? {
    return try {
        query(uri, arrayOf(columnName), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Only one column was requested, so index 0 is that column. An empty cursor gives
                // null.
                cursor.getString(0)
            } else null
        }
    } catch (e: Exception) {
        null
    }
}

suspend fun Uri.toFileOrCopy(context: Context, tempDir: File): Try<Pair<File, Boolean>, ContentResolverError> {
    val file = try {
        UriUtils.uri2File(this)
    } catch (e: Exception) {
        null
    }
    // The file is reused only if it resolves, exists and lies inside the app's own directories.
    // Anything else is copied.
    if (file != null && file.exists() && file.isInAppDirectory(context)) {
        return Try.success(Pair(file, false))
    }

    return copyToTempFile(context, tempDir)
        .map { Pair(it, true) }
}
