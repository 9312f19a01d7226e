package com.solviria.app.core.utils

import java.io.File
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest

/**
 * 文件校验工具
 *
 * 提供文件与内容的 MD5 计算能力。
 */
object FileChecksum {

    /**
     * 计算文件的 MD5 哈希值
     *
     * @receiver 文件对象
     * @return 32位小写十六进制 MD5 字符串；文件不存在时返回 null
     */
    fun File.fileMd5(): String? {
        // A missing file gives null instead of the FileNotFoundException that opening it would
        // throw.
        if (!exists()) return null
        return this.inputStream().use { input -> input.streamMd5() }
    }

    /**
     * 计算输入流的 MD5 哈希值
     *
     * @receiver 输入流（由调用方负责流的生命周期管理）
     * @return 32位小写十六进制 MD5 字符串
     */
    fun InputStream.streamMd5(): String {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(8192)
        var bytesRead: Int
        // read() may fill only part of the buffer, so only bytesRead bytes go to the digest; -1
        // ends the loop.
        while (this.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
        return toHex(digest.digest())
    }

    /**
     * 计算字符串的 MD5 哈希值（UTF-8 编码）
     *
     * @receiver 待计算的字符串
     * @return 32位小写十六进制 MD5 字符串
     */
    fun String.stringMd5(): String {
        return toByteArray(Charsets.UTF_8).bytesMd5()
    }

    /**
     * 计算字节数组的 MD5 哈希值
     *
     * @receiver 待计算的字节数组
     * @return 32位小写十六进制 MD5 字符串
     */
    fun ByteArray.bytesMd5(): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(this)
        return toHex(digest.digest())
    }

    private fun toHex(bytes: ByteArray): String {
        // BigInteger drops leading zero bytes, so a digest that starts with 0x00 would print fewer
        // than 32 hex digits; padStart restores the fixed width.
        return BigInteger(1, bytes).toString(16).padStart(32, '0')
    }
}
