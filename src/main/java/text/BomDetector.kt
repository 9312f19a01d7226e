package text

/**
 * Detects and strips byte order marks (BOM).
 */
object BomDetector {

    /**
     * Kotlin bytes are signed, so the marker bytes are written as negatives.
     */
    private val UTF8_BOM = byteArrayOf(-17, -69, -65)

    /** Check if byte array starts with UTF-8 BOM (0xEF 0xBB 0xBF). */
    fun hasBom(bytes: ByteArray): Boolean {
        // The size check comes first, so shorter arrays return false without indexing.
        return bytes.size >= 3 &&
            bytes[0] == UTF8_BOM[0] &&
            bytes[1] == UTF8_BOM[1] &&
            bytes[2] == UTF8_BOM[2]
    }

    /** Remove a leading BOM character (U+FEFF) from the string. */
    fun stripBom(text: String): String {
        // Only one leading U+FEFF is removed; a second one stays.
        return text.removePrefix("\uFEFF")
    }

}
