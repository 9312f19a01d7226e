package crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA encryption with a configured public key (Base64 of its X.509 encoding), used to wrap the
 * per-upload AES key. Result Base64 (no wrap); null when the key or the cipher fails.
 */
object RsaEncryptor {
    fun encrypt(data: ByteArray, publicKey: String, transformation: String): String? {
        return try {
            val keySpec = X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))
            val key = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }
}
