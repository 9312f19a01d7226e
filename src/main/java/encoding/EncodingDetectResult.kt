/*
 * Holds the detected charset and the leading sample decoded with it.
 */
package encoding

import java.nio.charset.Charset

data class EncodingDetectResult(val charset: Charset, val sampleContent: String)
