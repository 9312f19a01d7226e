package utils

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object GzipUtils {
    /** Gzip of the bytes; null when compression fails. */
    fun compress(data: ByteArray): ByteArray? {
        return try {
            val out = ByteArrayOutputStream()
            GZIPOutputStream(out).use { it.write(data) }
            out.toByteArray()
        } catch (e: Exception) {
            null
        }
    }
}
