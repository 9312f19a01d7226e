/*
 * Checks Book.fileCharset, which turns the stored charset name into a Charset and falls back to
 * UTF-8 when the name is missing or unknown.
 */
package com.solviria.reader.nativ.legado.data.entities

import org.junit.Assert.assertEquals
import org.junit.Test

class BookTest {

    @Test
    fun fileCharsetIsTheDetectedOne() {
        assertEquals(Charsets.UTF_16LE, Book(charset = "UTF-16LE").fileCharset())
        // The lowercase name gbk resolves to the same charset as GBK.
        assertEquals(charset("GBK"), Book(charset = "gbk").fileCharset())
    }

    @Test
    fun fileCharsetFallsBackToUtf8WhenUnknownOrMissing() {
        assertEquals(Charsets.UTF_8, Book().fileCharset())
        assertEquals(Charsets.UTF_8, Book(charset = "no-such-charset").fileCharset())
    }
}
