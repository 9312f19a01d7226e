/*
 * Exposes the fragment's CFI decoding as a plain function from a CFI string to a triple.
 */
package com.solviria.app.reader.page

internal class CfiTextRangeDecoder(
    private val fragment: NativeReaderFragment
) : (String) -> Triple<Int, Int, Int?> {
    override fun invoke(cfi: String): Triple<Int, Int, Int?> = fragment.decodeNativeCfiRange(cfi)
}
