/*
 * Signs requests with HMAC-SHA256. randomNonce returns six distinct characters from letters and
 * digits. sign joins the Android SDK version name, uuid, timestamp and nonce in that order and
 * returns the MAC as hex.
 */
package app.signing

import com.blankj.utilcode.util.DeviceUtils
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 请求签名工具：采用 HMAC_SHA256
 */
class RequestSigner {

    /**
     * 生成 6 位不重复的随机字母数字字符串
     */
    fun randomNonce(): String {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return chars.shuffled().take(6).joinToString("")
    }

    /**
     * HMAC_SHA256 签名
     */
    fun sign(nonceStr: String, timestamp: Long, uuid: String): String {
        val mobile = "Android/${DeviceUtils.getSDKVersionName()}"
        val source = "$mobile$uuid$timestamp$nonceStr"
        val secret =
            "YOUR_HMAC_SECRET"
        val secretKey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(secretKey)
        val raw = mac.doFinal(source.toByteArray(Charsets.UTF_8))
        // Each byte prints as two lowercase hex digits, so the 32-byte MAC always gives 64
        // characters.
        return raw.joinToString("") { b -> String.format("%02x", b) }
    }

    /**
     * Unix 秒时间戳
     */
    fun currentUnixSeconds(): Long = System.currentTimeMillis() / 1000L
}
