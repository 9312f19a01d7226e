package app.keys

import java.io.File
import java.security.MessageDigest

/** Checks on downloaded offline model packages. */
internal object PackageVerifier {
    /** Lower-case hex SHA-256 of the file's bytes. */
    fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
