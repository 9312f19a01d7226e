package utils

import java.security.MessageDigest

object AppUtils {
    /** The time a log batch is sent: epoch milliseconds as text. */
    fun logTime(): String = System.currentTimeMillis().toString()

    /** Lower-case hex MD5 of the UTF-8 text; a null text counts as empty. */
    fun md5(text: String?): String =
        MessageDigest.getInstance("MD5").digest(text.orEmpty().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
