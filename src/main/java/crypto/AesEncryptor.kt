package crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encryption of upload payloads with a per-upload key (its UTF-8 bytes are the key; CBC modes
 * use the same bytes as IV). Result Base64 (no wrap); null when the input is null or the cipher
 * fails.
 */
object AesEncryptor {
    fun encrypt(content: ByteArray?, key: String, transformation: String): String? {
        if (content == null) return null
        return try {
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance(transformation)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            if (transformation.contains("/CBC/")) {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(keyBytes.copyOf(16)))
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            }
            Base64.encodeToString(cipher.doFinal(content), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }
}
