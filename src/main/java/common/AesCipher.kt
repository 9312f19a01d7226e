/*
 * Encrypts a byte array with AES under a raw key given as bytes; the key must be 16, 24 or 32
 * bytes long, or Cipher.init throws InvalidKeyException.
 */
package common

import android.annotation.SuppressLint
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AesCipher {

    @SuppressLint("GetInstance")
    fun encrypt(content: ByteArray, key: ByteArray): ByteArray {
        val secretKey: SecretKey = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val encryptedBytes = cipher.doFinal(content)
        return encryptedBytes
    }

}
