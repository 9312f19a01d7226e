/*
 * Turns a URL, with an optional Content-Disposition header and MIME type, into a file name using
 * the platform guesser, and splits names at their last dot.
 */
package com.solviria.app.core.utils

import android.webkit.URLUtil

object FileNameUtils {

    fun resolveBaseName(url: String, contentDisposition: String? = null, mimeType: String? = null): String {
        return stripExtension(guessFileName(url, contentDisposition, mimeType))
    }

    // 提取扩展名 (不带点)
    fun getExtension(fileName: String): String {
        val lastDot = fileName.lastIndexOf('.')
        // A trailing dot gives an empty extension: "a." returns "" and "a.tar.gz" returns "gz".
        return if (lastDot != -1 && lastDot < fileName.length - 1) fileName.substring(lastDot + 1) else ""
    }

    // 去除扩展名
    fun stripExtension(fileName: String): String {
        val lastDot = fileName.lastIndexOf('.')
        // A trailing dot is still removed here, so "a." becomes "a" and ".bashrc" becomes "".
        return if (lastDot != -1) fileName.substring(0, lastDot) else fileName
    }

    fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        return URLUtil.guessFileName(url, contentDisposition, mimeType)
    }
}
