/*
 * Picks a charset for a text file from a leading sample of its bytes and returns it together with
 * that sample decoded. detect reads the sample, then tries a byte order mark, then a UTF-8
 * byte-structure check, and only if both fail asks ICU4J and juniversalchardet. normalizeCharset
 * reconciles those two answers with help from the GBK pair scan and the replacement-character
 * rate. Any exception along the way yields UTF-8 with an empty sample.
 */
package encoding

import com.ibm.icu.text.CharsetDetector
import logging.AppLog
import org.mozilla.universalchardet.UniversalDetector
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset

class DefaultEncodingDetector : EncodingDetector {

    /**
     * Detect charset from a byte order mark
     */
    private fun detectBom(bytes: ByteArray): String? {
        val detected = when {
            bytes.startsWithPrefix(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())) -> "UTF-8"
            bytes.startsWithPrefix(byteArrayOf(0x00, 0x00, 0xFE.toByte(), 0xFF.toByte())) -> "UTF-32BE"
            // The UTF-32LE mark begins with the UTF-16LE mark FF FE, so it has to be tested first
            // or such files would be reported as UTF-16LE.
            bytes.startsWithPrefix(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0x00, 0x00)) -> "UTF-32LE"
            bytes.startsWithPrefix(byteArrayOf(0xFF.toByte(), 0xFE.toByte())) -> "UTF-16LE"
            bytes.startsWithPrefix(byteArrayOf(0xFE.toByte(), 0xFF.toByte())) -> "UTF-16BE"
            else -> null
        }

        if (detected != null) {
            AppLog.debug("BOM detected: $detected")
        }

        return detected
    }

    /**
     * Detect with CharsetDetector (ICU4J)
     */
    private fun detectWithIcu(bytes: ByteArray): String? {
        // Any exception from the library is logged and becomes null, so one detector failing only
        // removes one candidate.
        return try {
            val detector = CharsetDetector()
            detector.setText(bytes)
            val match = detector.detect()

            AppLog.verbose("ICU4J confidence=${match?.confidence}, language=${match?.language}")

            match?.name
        } catch (e: Exception) {
            AppLog.warn(e, "ICU4J detection failed")
            null
        }
    }

    /**
     * Detect with UniversalDetector (juniversalchardet)
     */
    private fun detectWithJuniversal(bytes: ByteArray): String? {
        return try {
            val detector = UniversalDetector(null)
            detector.handleData(bytes, 0, bytes.size)
            detector.dataEnd()

            // Null when the detector reached no decision for the sample.
            val result = detector.getDetectedCharset()

            AppLog.verbose("juniversalchardet detected=$result")

            result
        } catch (e: Exception) {
            AppLog.warn(e, "juniversalchardet detection failed")
            null
        }
    }

    /**
     * Decode bytes with given charset
     */
    private fun decodeBytes(bytes: ByteArray, charset: Charset): String {
        // The JDK String constructor replaces malformed input with U+FFFD rather than throwing, so
        // a wrong charset still yields a string.
        return String(bytes, 0, bytes.size, charset)
    }

    /**
     * Check whether invalid rate is high
     */
    private fun looksBrokenWithCharset2(bytes: ByteArray, charset: Charset): Boolean {

        // The catch returns true from the whole function, treating a decoding failure as broken.
        val text = try {
            String(bytes, charset)
        } catch (e: Exception) {
            return true
        }

        val invalid = text.count { it == '\uFFFD' }

        // maxOf keeps empty text from dividing by zero; for example 11 replacement characters in
        // 1000 chars gives 0.011, above the 1% limit, so the result is true.
        val rate = invalid.toFloat() / maxOf(1, text.length)

        AppLog.verbose("looksBrokenWithCharset(${charset.name()}): invalidRate=$rate")

        return rate > 0.01f
    }

    private fun looksLikeGbk(bytes: ByteArray): Boolean {

        var gbkPattern = 0

        var i = 0
        // Pairs overlap because i advances by one, and a sample under two bytes never enters the
        // loop, giving false.
        while (i < bytes.size - 1) {

            val b1 = bytes[i].toInt() and 0xFF
            val b2 = bytes[i + 1].toInt() and 0xFF

            // && binds tighter than ||, so this reads as (A8 followed by A3..C0) or (A9 followed
            // by A4..EF).
            if (b1 == 0xA8 && b2 in 0xA3..0xC0 || (b1 == 0xA9 && b2 in 0xA4..0xEF)) {
                gbkPattern++
            }

            i++
        }

        val result = gbkPattern >= 3

        AppLog.verbose("looksLikeGBK: gbkPatternCount=$gbkPattern, result=$result")

        return result
    }

    /**
     * Heuristic UTF-8
     */
    private fun looksLikeUtf8(bytes: ByteArray): Boolean {

        var invalidCount = 0
        var i = 0

        // Checks only the lead-byte bit pattern and that the expected number of following bytes
        // have the 10xxxxxx form; a bad sequence counts once and still skips its full length.
        while (i < bytes.size) {

            val b = bytes[i].toInt()

            if ((b and 0x80) == 0) {
                i++
                continue
            }

            if ((b and 0xE0) == 0xC0) {

                // A multibyte sequence cut off by the end of the sample, which readSample can
                // produce, counts as invalid.
                if (i + 1 >= bytes.size || (bytes[i + 1].toInt() and 0xC0) != 0x80) {
                    invalidCount++
                }

                i += 2

            } else if ((b and 0xF0) == 0xE0) {

                if (i + 2 >= bytes.size ||
                    (bytes[i + 1].toInt() and 0xC0) != 0x80 ||
                    (bytes[i + 2].toInt() and 0xC0) != 0x80
                ) {
                    invalidCount++
                }

                i += 3

            } else if ((b and 0xF8) == 0xF0) {

                if (i + 3 >= bytes.size ||
                    (bytes[i + 1].toInt() and 0xC0) != 0x80 ||
                    (bytes[i + 2].toInt() and 0xC0) != 0x80 ||
                    (bytes[i + 3].toInt() and 0xC0) != 0x80
                ) {
                    invalidCount++
                }

                i += 4

            } else {

                invalidCount++
                i++
            }
        }

        // An empty sample gives 0/0 = NaN, and NaN < 0.001 is false, so empty input goes on to the
        // detectors.
        val rate = invalidCount.toFloat() / bytes.size

        AppLog.verbose("UTF-8 check: invalidCount=$invalidCount, invalidRate=$rate")

        // For a 4096-byte sample, 4 invalid (0.00098) passes and 5 (0.00122) fails; pure ASCII
        // always passes.
        return rate < 0.001f
    }

    /**
     * Merge ICU + Juniversal results
     */
    private fun normalizeCharset(
        icu: String?, juni: String?, bytes: ByteArray
    ): String {
        AppLog.debug("Normalizing charset: icu=$icu, juni=$juni")

        val candidates = listOfNotNull(icu, juni)

        if (candidates.isEmpty()) {
            AppLog.warn("No charset detected, fallback to UTF-8")
            return "UTF-8"
        }

        // GB18030 wins only if the GBK pair scan fires and Big5 decoding exceeds the 1%
        // replacement rate; every other case returns Big5. Both branches return before the UTF-8
        // override below.
        if (icu.equals("Big5", true) && juni.equals("GB18030", true)) {
            if (looksLikeGbk(bytes)) {
                val valid = looksBrokenWithCharset2(bytes, Charset.forName("Big5"))
                if (valid) {
                    AppLog.warn("Big5 vs GB18030 conflict -> correcting to GB18030 (GBK features detected + Big5 broken)")
                    return "GB18030"
                }
            }
            AppLog.debug("Big5 vs GB18030 conflict -> keeping Big5 (decode valid or no GBK pattern)")
            return "Big5"
        }

        // Without a GBK pattern this falls through to the general rules, where Big5 is the only
        // candidate.
        if (icu.equals("Big5", true) && juni == null) {
            if (looksLikeGbk(bytes)) {
                AppLog.warn("ICU=Big5 but file looks like GBK -> correcting to GB18030")
                return "GB18030"
            }
        }

        val normalized = when {
            // Agreement is checked case-sensitively, so UTF-8 and utf-8 differ; otherwise a
            // juniversalchardet name containing GB wins, then ICU, e.g. icu=windows-1252,
            // juni=GB18030 gives GB18030.
            candidates.toSet().size == 1 -> candidates.first()
            juni?.contains("GB", true) == true -> {
                AppLog.debug("Prefer juniversalchardet GB result: $juni")
                juni
            }

            icu != null -> icu
            else -> juni ?: "UTF-8"
        }

        val isUtf8 = looksLikeUtf8(bytes)
        AppLog.debug("looksLikeUtf8=$isUtf8")

        return if (isUtf8 && !normalized.equals("UTF-8", true)) {
            AppLog.warn("UTF-8 heuristic override -> $normalized -> UTF-8")
            "UTF-8"
        } else {
            normalized
        }
    }

    /**
     * Read sample bytes
     */
    private fun readSample(file: File, sampleSize: Int): ByteArray {

        // A single read may fill less than sampleSize even for larger files; -1 at end of file
        // gives an empty array, and copyOf trims the buffer to what was read.
        FileInputStream(file).use { fis ->

            val buffer = ByteArray(sampleSize)
            val read = fis.read(buffer)

            if (read < 0) return ByteArray(0)

            return buffer.copyOf(read)
        }
    }

    private fun ByteArray.startsWithPrefix(prefix: ByteArray): Boolean {
        if (this.size < prefix.size) return false
        for (i in prefix.indices) {
            if (this[i] != prefix[i]) return false
        }
        return true
    }

    /**
     * sampleSize sets how many leading bytes are examined; sampleContent holds only that sample,
     * not the whole file.
     */
    override fun detect(file: File, sampleSize: Int): EncodingDetectResult {

        AppLog.debug("Start detecting encoding for file=${file.name}, sampleSize=$sampleSize")

        return try {

            val bytes = readSample(file, sampleSize)

            AppLog.debug("Read sample bytes: size=${bytes.size}")

            val bom = detectBom(bytes)

            if (bom != null) {

                AppLog.info("Detected BOM: $bom")

                val charset = Charset.forName(bom)
                // The whole sample, mark bytes included, is passed to the decoder.
                val sample = decodeBytes(bytes, charset)

                return EncodingDetectResult(charset, sample)
            }

            // ASCII-only samples pass this check, so they are reported as UTF-8 without consulting
            // either library.
            if (looksLikeUtf8(bytes)) {

                AppLog.info("Heuristic detected UTF-8 before detectors")

                val sample = decodeBytes(bytes, Charsets.UTF_8)

                return EncodingDetectResult(Charsets.UTF_8, sample)
            }

            val icu = detectWithIcu(bytes)
            AppLog.debug("ICU4J detected charset=$icu")

            val juni = detectWithJuniversal(bytes)
            AppLog.debug("juniversalchardet detected charset=$juni")

            val finalCharset = normalizeCharset(icu, juni, bytes)

            AppLog.info("Final normalized charset=$finalCharset")

            // Charset.forName throws for a name the runtime does not support, which lands in the
            // catch below.
            val charset = Charset.forName(finalCharset)

            val sample = decodeBytes(bytes, charset)

            AppLog.info("Encoding detection success: charset=$finalCharset, file=${file.name}")

            EncodingDetectResult(charset, sample)

        } catch (e: Exception) {

            // Missing or unreadable files and unsupported charset names all end here.
            AppLog.error(e, "Encoding detection failed, fallback to UTF-8")

            EncodingDetectResult(Charsets.UTF_8, "")
        }
    }
}
