package com.solviria.app.core.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * URI 文件元数据提取工具类
 * 支持从 content:// 或 file:// 中提取文件名、扩展名、MIME 类型和大小
 */
object UriFileUtils {
    /**
     * Accepts one to ten ASCII letters or digits, so "gz" from "a.tar.gz" qualifies while "final
     * draft" from "report.final draft" is rejected for its space.
     */
    private val EXTENSION_REGEX = Regex("^[A-Za-z0-9]{1,10}$")

    /**
     * Two lowercase hex digits per byte; %02x prints a negative Byte as its unsigned value, e.g.
     * -1 becomes "ff".
     */
    private fun Byte.toHex(): CharSequence = "%02x".format(this)

    /**
     * 将 Uri 内容拷贝至指定目录并命名
     * @receiver 上下文
     * @param uri 源文件 Uri
     * @param targetDir 目标目录
     * @param targetFileName 目标文件名
     * @return 拷贝后的目标 File
     */
    fun Context.copyToFile(
        uri: Uri,
        targetDir: File,
        targetFileName: String
    ): File {
        val targetFile = File(targetDir, targetFileName)
        // An existing file with that name is returned as it is, and its content is not compared
        // with the Uri.
        if (targetFile.exists()) {
            return targetFile
        }
        try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                targetFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            // Removes a partly written file before rethrowing, so a later call does not mistake it
            // for a finished copy through the exists() shortcut.
            targetFile.delete()
            throw e
        }
        return targetFile
    }

    /**
     * Streams the content through MD5 in 8192-byte chunks and returns 32 lowercase hex characters;
     * an unopenable Uri or any exception yields an empty string instead of throwing.
     */
    fun Context.computeMd5(uri: Uri): String {
        return try {
            val inputStream = contentResolver.openInputStream(uri) ?: return ""
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            inputStream.use { stream ->
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    // Only the first read bytes of the buffer are new data, so only those are fed
                    // to the digest.
                    digest.update(buffer, 0, read)
                }
            }
            val result = digest.digest()
            result.joinToString("") { it.toHex() }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 核心方法：从 Uri 中提取所有元数据
     */
    suspend fun Context.getUriMetadata(uri: Uri): UriMetadata = withContext(Dispatchers.IO) {
        ReaderLogger.debug("UriFileUtils", "开始解析 URI: $uri")
        // The labeled this names the Context receiver, since the block's own receiver is the
        // CoroutineScope.
        val contentResolver = this@getUriMetadata.contentResolver

        // 1. 获取 MIME 类型
        val mimeType = contentResolver.getType(uri)
        ReaderLogger.debug("UriFileUtils", "系统返回的 MIME 类型: $mimeType")

        var fileName: String? = null
        // Stays -1 when neither the cursor nor the file reports a size.
        var size: Long = -1

        // 2. 查询 Cursor 获取文件名和大小
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            try {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // Only the first row is read; a column the provider lacks leaves the default
                    // name or size in place.
                    if (cursor.moveToFirst()) {
                        if (nameIndex != -1) fileName = cursor.getString(nameIndex)
                        if (sizeIndex != -1) size = cursor.getLong(sizeIndex)
                        ReaderLogger.debug("UriFileUtils", "从 Cursor 获取成功: name=$fileName, size=$size")
                    }
                }
            } catch (e: Exception) {
                ReaderLogger.error("UriFileUtils", "Query URI error: ${e.message}")
            }
        } else if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path ?: "")
            fileName = file.name
            size = file.length()
            ReaderLogger.debug("UriFileUtils", "从 File 协议获取成功: name=$fileName, size=$size")
        }

        // 3. 兜底方案：如果没通过 Cursor 拿到，尝试从 lastPathSegment 提取
        if (fileName.isNullOrEmpty()) {
            // A null last segment falls back to "unknown_" followed by the current time in
            // milliseconds.
            fileName = uri.lastPathSegment?.let {
                try {
                    // 尝试 URL 解码 (处理 %20 等)
                    Uri.decode(it)
                } catch (e: Exception) {
                    ReaderLogger.error("UriFileUtils", "Uri decode failed: ${e.message}")
                    it
                }
            } ?: "unknown_${System.currentTimeMillis()}"
            ReaderLogger.warn("UriFileUtils", "Cursor 未获取到文件名，触发兜底(lastPathSegment): $fileName")
        }

        // 如果 decode 后还是空的
        if (fileName.isNullOrEmpty()) {
            fileName = "unknown_${System.currentTimeMillis()}"
            ReaderLogger.warn("UriFileUtils", "兜底获取的文件名还是为空，则强制赋值一个")
        }

        // 4. 后缀拆分（增加安全校验）
        var extension = ""
        var baseName = fileName

        // 使用非 nullable 参与判断
        val nameToProcess = fileName!!
        val lastDotIndex = nameToProcess.lastIndexOf('.')

        // Requires a dot that is neither first nor last: ".nomedia" and "book." keep no extension,
        // while "Book.EPUB" gives base "Book" and extension "epub".
        if (lastDotIndex > 0 && lastDotIndex < nameToProcess.length - 1) {
            val potentialExt = nameToProcess.substring(lastDotIndex + 1)
            if (EXTENSION_REGEX.matches(potentialExt)) {
                extension = potentialExt.lowercase(Locale.ROOT)
                baseName = nameToProcess.substring(0, lastDotIndex)
            } else {
                ReaderLogger.debug("UriFileUtils", "文件名最后一个点后的内容不像后缀: $potentialExt")
            }
        }

        // The MIME type is consulted only when the name gave no usable extension; baseName then
        // remains the whole name, e.g. "scan" with type application/pdf can end up as "scan" plus
        // "pdf".
        if (extension.isEmpty()) {
            // 如果文件获取的后缀不规范，则通过MIME获取
            val extByMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            if (!extByMime.isNullOrEmpty()) {
                val lowerExt = extByMime.lowercase(Locale.ROOT)
                ReaderLogger.debug("UriFileUtils", "原后缀($extension)不规范，通过 MIME 映射为新后缀: $lowerExt")
                extension = lowerExt
            }
        }

        // EPUB files are ZIP containers, so a "zip" result is relabelled; e.g. "book.zip" served
        // as application/epub+zip ends with extension "epub".
        if (extension == "zip") {
            if (mimeType == "application/epub+zip") {
                extension = "epub"
                ReaderLogger.debug("UriFileUtils", "修正识别结果: zip -> epub")
            } else if (nameToProcess.lowercase(Locale.ROOT).endsWith(".epub")) {
                extension = "epub"
                ReaderLogger.debug("UriFileUtils", "修正识别结果: zip -> epub")
            }
        }

        // 5. 最终 Metadata 封装

        // 计算 MD5（耗时，记录开始与结束时间）
        ReaderLogger.debug("UriFileUtils", "开始计算 MD5 (File size: $size bytes)...")
        val md5Start = System.currentTimeMillis()
        // Hashing reads the entire stream, which is why its duration is logged; an empty md5 means
        // the content could not be opened or read.
        val md5 = try {
            this@getUriMetadata.computeMd5(uri)
        } catch (e: Exception) {
            ReaderLogger.error("UriFileUtils", "计算 MD5 失败: ${e.message}")
            ""
        }
        val md5End = System.currentTimeMillis()
        ReaderLogger.debug("UriFileUtils", "MD5 计算完成: $md5 (耗时: ${md5End - md5Start}ms)")

        // baseName lacks the extension only when one was split from the name; a null MIME type
        // becomes application/octet-stream, while size may still be -1.
        val metadata = UriMetadata(
            originalUri = uri,
            fileName = baseName!!,
            extension = extension,
            mimeType = mimeType ?: "application/octet-stream",
            size = size,
            md5 = md5
        )

        ReaderLogger.info(
            "UriFileUtils", """
            URI 元数据解析完成: 
               Name: ${metadata.fileName}
               Ext:  ${metadata.extension}
               MIME: ${metadata.mimeType}
               Size: ${metadata.size}
               MD5:  ${metadata.md5}
        """.trimIndent()
        )
        metadata
    }
}
