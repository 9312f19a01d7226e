/*
 * Helpers for document URIs chosen by the user: type checks by path suffix, a size limit check,
 * PDF page counting and deletion. They support content and file URIs; size checks, page counts and
 * deletion return false or 0 on any exception rather than throwing. The page count and deletion
 * use the application-wide ContentResolver from BaseApp instead of a passed Context.
 */
package com.solviria.app.reader.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import java.io.File

object DocumentUriUtils {

    /**
     * 是pdf吗
     */
    fun isPdf(uri: Uri): Boolean {
        // Checks only the URI path's suffix, ignoring case; a content URI whose path lacks ".pdf"
        // returns false even for a PDF.
        return uri.path?.endsWith(".pdf", ignoreCase = true) == true
    }

    /**
     * 是txt吗
     */
    fun isTxt(uri: Uri): Boolean {
        return uri.path?.endsWith(".txt", ignoreCase = true) == true
    }

    /**
     * 超出大小
     * maxSizeMB 单位为mb 即MB
     */
    fun exceedsSizeMb(uri: Uri, context: Context, maxSizeMB: Int): Boolean {
        // Content URIs are measured with the descriptor's statSize; other schemes are read as a
        // local path. A failure or missing descriptor returns false, meaning "not too large".
        val fileSize = try {
            when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                        pfd.statSize
                    } ?: return false
                }
                else -> {
                    val path = uri.path ?: return false
                    File(path).length()
                }
            }
        } catch (e: Exception) {
            return false
        }

        // Integer division truncates, so a 10.9 MB file counts as 10 and passes a 10 MB limit.
        val fileSizeMB = fileSize / (1024 * 1024)
        return fileSizeMB > maxSizeMB
    }

    /**
     * 获取pdf页数
     */
    fun getPdfPageCount(uri: Uri): Int {
        // Any failure, including a null descriptor or an unreadable PDF, is reported as 0 pages.
        return try {
            val fileDescriptor =
                BaseApp.getInstance().contentResolver.openFileDescriptor(uri, "r") ?: return 0
            fileDescriptor.use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    return renderer.pageCount
                }
            }
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * 删除文档
     */
    fun deleteUri(uri: Uri): Boolean {
        return try {
            when(uri.scheme){
                ContentResolver.SCHEME_CONTENT -> {
                    // Counts as deleted only if the provider reports at least one removed row.
                    return BaseApp.getInstance().contentResolver.delete(uri, null, null) > 0
                }

                ContentResolver.SCHEME_FILE -> {
                    val path =  uri.path ?: return false
                    val file = File(path)
                    file.exists() && file.delete()
                }

                else -> {
                    // Unknown schemes are treated as if the whole URI string were a file path.
                    val st = uri.toString()
                    val file = File(st)
                    return file.exists() && file.delete()
                }
            }
        } catch (e: Exception){
            return false
        }
    }

}
