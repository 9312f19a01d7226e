package utils

import java.io.File

/** File housekeeping of the monitor's log caches. */
object FileUtil {

    fun ensureDir(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    /** Deletes the files of [dirPath] last modified more than [maxAgeMillis] ago. */
    fun deleteExpiredFiles(dirPath: String, maxAgeMillis: Long) {
        val now = System.currentTimeMillis()
        File(dirPath).listFiles()?.filter { it.isFile && now - it.lastModified() > maxAgeMillis }?.forEach { it.delete() }
    }

    /** Keeps the [maxCount] newest files of [dirPath] and deletes the older ones. */
    fun deleteOverflowFiles(dirPath: String, maxCount: Int) {
        val files = File(dirPath).listFiles()?.filter { it.isFile } ?: return
        files.sortedByDescending { it.lastModified() }.drop(maxCount.coerceAtLeast(0)).forEach { it.delete() }
    }
}
