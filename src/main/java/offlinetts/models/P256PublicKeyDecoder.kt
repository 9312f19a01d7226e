/*
 * Turns a raw uncompressed P-256 point into a Java EC PublicKey. The curve parameters come from
 * the platform's secp256r1 spec, and the point coordinates come from the byte array.
 */
package offlinetts.models

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

internal object P256PublicKeyDecoder {
    fun decodeP256PublicKey(raw: ByteArray): PublicKey {
        require(raw.size == 65 && raw[0] == 0x04.toByte()) {
            "Expected a 65-byte uncompressed P-256 public key"
        }
        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec("secp256r1"))
        val curve = parameters.getParameterSpec(ECParameterSpec::class.java)
        // Bytes 1 to 32 hold x and bytes 33 to 64 hold y, both read as unsigned big-endian
        // numbers.
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, raw.size))
        return KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(ECPoint(x, y), curve),
        )
    }
}
