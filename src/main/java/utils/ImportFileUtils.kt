package utils

import java.util.UUID

/** Rules of the book import: upload chunking, local book ids, cover names, placeholder titles. */
object ImportFileUtils {
    /** Number of parts of [partSize] bytes that hold [fileSize] bytes (last part shorter); null when either size is not positive. */
    fun chunkCount(fileSize: Long, partSize: Long): Int? {
        if (fileSize <= 0L || partSize <= 0L) return null
        val count = (fileSize + partSize - 1) / partSize
        return if (count > Int.MAX_VALUE) null else count.toInt()
    }

    fun calculateChunkCount(fileSize: Long, chunkSize: Long): Int? = chunkCount(fileSize, chunkSize)

    /** Id of a book created on this device before the server knows it. */
    fun generateBookId(): String = UUID.randomUUID().toString()

    /** Cover file of an imported book: named by the file's md5, so two files of one name keep apart. */
    fun buildCoverName(fileName: String, md5: String): String =
        "${md5.ifEmpty { fileName.hashCode().toString() }}_cover.png"

    private val PLACEHOLDER_TITLES = setOf("unknown", "untitled", "no title", "unknown title", "title", "未知", "无标题", "未命名")

    /** True for a blank title or a generic one a converter writes when the file has none. */
    fun isPlaceholderTitle(title: String?): Boolean {
        val t = title?.trim()?.lowercase() ?: return true
        return t.isEmpty() || t in PLACEHOLDER_TITLES
    }
}
