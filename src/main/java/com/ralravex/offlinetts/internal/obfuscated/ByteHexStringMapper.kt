/*
 * Maps one byte to two lowercase hex digits; byte 255 gives ff.
 */
package com.ralravex.offlinetts.internal.obfuscated

internal object ByteHexStringMapper : (Byte) -> String {
    override fun invoke(value: Byte): String = "%02x".format(value)
}
