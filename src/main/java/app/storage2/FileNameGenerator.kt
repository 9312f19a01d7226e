/*
 * Builds the names used for stored and cached files: random UUID names, MD5-based names for
 * network downloads, hash-based storage names, asset cache names and book cover names. It also
 * gives cover sizes in pixels and an upload chunk count.
 */
package app.storage2

import android.content.Context
import com.solviria.app.core.R
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.utils.FileChecksum
import java.util.UUID

/**
 * 存储层统一的文件名规则。
 */
object FileNameGenerator {

    fun newUniqueName(): String {
        return UUID.randomUUID().toString()
    }

    fun coverWidthPx(context: Context): Int {
        // getDimension returns pixels as a float, and toInt truncates the fraction.
        return context.resources.getDimension(R.dimen.dp_150).toInt()
    }

    fun coverHeightPx(context: Context): Int {
        return context.resources.getDimension(R.dimen.dp_100).toInt()
    }

    fun networkFileName(url: String): String {
        // The extension is everything after the last dot of the text after the last slash,
        // including any query string; with no dot there, the name ends in a bare dot.
        val extension = url.substringAfterLast("/").substringAfterLast(".", "")
        val md5 = with(FileChecksum) { url.stringMd5() }
        return "network_${md5}.$extension"
    }

    fun thirdPartyFileName(url: String): String {
        // Same extension rule as networkFileName, with the third-party prefix that
        // isThirdPartyName recognises.
        val extension = url.substringAfterLast("/").substringAfterLast(".", "")
        val md5 = with(FileChecksum) { url.stringMd5() }
        return "network_third_party_${md5}.$extension"
    }

    fun assetCacheName(assetFileName: String): String {
        // For "fonts/a.b.ttf" the name is "a.b" and the extension "ttf", giving "assets_a.b.ttf";
        // for "fonts/readme" the result is "assets_readme.".
        val fileName = assetFileName.substringAfterLast("/").substringBeforeLast(".")
        val extension = assetFileName.substringAfterLast(".", "")
        return "assets_$fileName.$extension"
    }

    fun storageFileName(hash: String, extension: String): String {
        return "storage_$hash.$extension"
    }

    fun bookCoverFileName(bookFilename: String, bookFileHash: String): String {
        return "${bookFilename}_${bookFileHash}.png"
    }

    fun isThirdPartyName(title: String): Boolean {
        // Matches the bare prefix or the prefix plus an underscore, so thirdPartyFileName names
        // match and plain networkFileName names do not.
        return title == "network_third_party" || title.startsWith("network_third_party_")
    }

    fun chunkCount(
        fileSize: Long,
        chunkSize: Long
    ): Int? {
        // The null result and the rounding both come from UploadFileParams.calculateChunkCount.
        return UploadFileParams.calculateChunkCount(fileSize, chunkSize)
    }
}
