/*
 * Finds the ZIP end-of-central-directory record and takes the central directory offset from it. It
 * then checks that the 24 bytes just before that offset end in the signing block magic. Finally it
 * walks the block's length-prefixed ID-value pairs for CHANNEL_BLOCK_ID and parses that value as
 * JSON.
 */
package walle

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the distribution channel that a channel-writing tool put into the installed APK's signing
 * block (an ID-value pair holding JSON such as {"channel":"store"}), without touching the signed
 * content. Returns null when the APK has no signing block or no channel entry.
 */
object ApkChannelReader {

    private const val CHANNEL_BLOCK_ID = 0x71777777
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val SIGNING_BLOCK_MAGIC = "APK Sig Block 42"

    fun readChannel(context: Context): String? {
        val apk = File(context.applicationInfo.sourceDir ?: return null)
        if (!apk.isFile) return null
        val json = RandomAccessFile(apk, "r").use { readBlockValue(it, CHANNEL_BLOCK_ID) } ?: return null
        // optString gives an empty string when "channel" is absent, which ifBlank turns into null;
        // text that is not a JSON object makes JSONObject throw.
        return JSONObject(String(json, Charsets.UTF_8)).optString("channel").ifBlank { null }
    }

    private fun readBlockValue(file: RandomAccessFile, id: Int): ByteArray? {
        val centralDirOffset = findCentralDirectoryOffset(file) ?: return null
        // The smallest possible block is 32 bytes: an 8-byte size, no pairs, and the 24-byte
        // footer.
        if (centralDirOffset < 32) return null
        val footer = ByteArray(24)
        file.seek(centralDirOffset - 24)
        file.readFully(footer)
        if (String(footer, 8, 16, Charsets.US_ASCII) != SIGNING_BLOCK_MAGIC) return null
        val blockSize = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).long
        // blockSize counts the pairs and the footer but not the leading size field. So a size of
        // 1048 at offset 5000 gives pairs from 3952 to 4976.
        val pairsStart = centralDirOffset - blockSize
        val pairsEnd = centralDirOffset - 24
        if (pairsStart < 0 || pairsStart > pairsEnd) return null
        val pairs = ByteArray((pairsEnd - pairsStart).toInt())
        file.seek(pairsStart)
        file.readFully(pairs)
        val buffer = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.remaining() >= 12) {
            val length = buffer.long
            // Each pair is an 8-byte length followed by a 4-byte id and the value, with the length
            // covering both; a length that cannot fit ends the search with null.
            if (length < 4 || length > buffer.remaining()) return null
            val pairId = buffer.int
            val value = ByteArray((length - 4).toInt())
            buffer.get(value)
            if (pairId == id) return value
        }
        return null
    }

    private fun findCentralDirectoryOffset(file: RandomAccessFile): Long? {
        val length = file.length()
        // 22 is the fixed size of the record and 0xffff the longest comment after it, so the
        // record must start within this tail.
        val maxScan = minOf(length, 22L + 0xffff)
        val tail = ByteArray(maxScan.toInt())
        file.seek(length - maxScan)
        file.readFully(tail)
        val buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        for (i in tail.size - 22 downTo 0) {
            if (buffer.getInt(i) == EOCD_SIGNATURE) {
                return buffer.getInt(i + 16).toLong() and 0xffffffffL
            }
        }
        return null
    }
}
