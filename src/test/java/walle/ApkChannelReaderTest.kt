/*
 * Each test writes a minimal APK-shaped file: filler entries, optionally a signing block of
 * ID-value pairs, then a zip end record pointing at an empty central directory right after the
 * block. readFrom points the app's sourceDir at that file before calling readChannel.
 */
package walle

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the channel from the ID-value pairs of an APK signing block placed before the central directory. */
@RunWith(RobolectricTestRunner::class)
class ApkChannelReaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Returns the whole little-endian buffer, so any bytes that fill does not write stay zero.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * Each pair is an 8-byte length counting the 4-byte ID and the value, then the ID and the
     * value; a 40-byte value makes 52 bytes.
     */
    private fun pair(id: Int, value: ByteArray) = le(12 + value.size) { putLong(4L + value.size); putInt(id); put(value) }

    /** entries, an optional signing block with the given pairs, an empty central directory, then the end record. */
    private fun apk(vararg pairs: ByteArray, withBlock: Boolean = true): File {
        val out = ByteArrayOutputStream()
        out.write(ByteArray(64) { 7 }) // stands for the zip entries
        if (withBlock) {
            val body = pairs.fold(ByteArray(0)) { acc, p -> acc + p }
            // The block size counts the pairs, the second size field and the 16-byte magic, but
            // not the first size field.
            val size = body.size + 24L
            out.write(le(8) { putLong(size) }); out.write(body)
            out.write(le(8) { putLong(size) }); out.write("APK Sig Block 42".toByteArray(Charsets.US_ASCII))
        }
        val centralDirectoryOffset = out.size()
        // The end record's central directory offset sits at byte 16; with no block it is 64.
        out.write(le(22) { putInt(0x06054b50); position(16); putInt(centralDirectoryOffset) })
        return folder.newFile().apply { writeBytes(out.toByteArray()) }
    }

    private fun readFrom(file: File): String? {
        context.applicationInfo.sourceDir = file.path
        return ApkChannelReader.readChannel(context)
    }

    @Test
    fun readsChannelPairAndSkipsOtherPairs() {
        val file = apk(pair(0x7109871a, ByteArray(40) { 1 }), pair(0x71777777, """{"channel":"store.a-1"}""".toByteArray()))
        assertEquals("store.a-1", readFrom(file))
    }

    @Test
    fun noSigningBlockOrNoChannelPairGivesNull() {
        assertNull(readFrom(apk(withBlock = false)))
        assertNull(readFrom(apk(pair(0x7109871a, ByteArray(8)))))
    }
}
