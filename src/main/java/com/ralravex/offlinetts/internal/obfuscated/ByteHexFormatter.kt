/*
 * Formats a byte as two lowercase hex digits; byte 10 gives 0a.
 */
package com.ralravex.offlinetts.internal.obfuscated

internal object ByteHexFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String = "%02x".format(value)
}
