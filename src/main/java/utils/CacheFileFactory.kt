package utils

import java.io.File

/**
 * Names a new log cache file in [dir]: "<userMd5>-<time>", the user digest before the first "-"
 * (LoggerCache reads it back from there when it uploads old files).
 */
object CacheFileFactory {
    fun createCacheFile(dir: String, userMd5: String): File =
        File(dir, "$userMd5-${System.currentTimeMillis()}-${System.nanoTime() % 1000}")
}
