/*
 * Pins the two static rules of BookFileType that run before an import. resolveSupportedImportType
 * takes a MIME type and then an extension and returns a supported type or null, and
 * shouldConvertType decides whether a type needs conversion.
 */
package com.solviria.app.data.model.domain.book

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The import pre-check: which picked files may be imported, and which need a server conversion. */
@RunWith(RobolectricTestRunner::class)
class BookFileTypeImportRuleTest {

    @Test
    fun supportedExtensionWinsOverMimeType() {
        // The extension matches regardless of case ("EPUB"), and a generic octet-stream MIME type
        // does not override it.
        assertEquals(BookFileType.EPUB, BookFileType.resolveSupportedImportType("application/octet-stream", "EPUB"))
    }

    @Test
    fun mimeTypeWithParametersRescuesUnknownExtension() {
        // An unmatched extension falls back to the MIME type, and the parameters after ';' must
        // not stop that match.
        assertEquals(BookFileType.TXT, BookFileType.resolveSupportedImportType("text/plain; charset=utf-8", "log"))
    }

    @Test
    fun markdownExtensionIsMd() {
        // With an empty MIME type the extension alone decides, and "markdown" counts as MD.
        assertEquals(BookFileType.MD, BookFileType.resolveSupportedImportType("", "markdown"))
    }

    @Test
    fun zipAndUnknownFilesAreRejected() {
        // Zip is refused even though both hints name it, and a picture is refused the same way.
        assertNull(BookFileType.resolveSupportedImportType("application/zip", "zip"))
        assertNull(BookFileType.resolveSupportedImportType("image/png", "png"))
    }

    @Test
    fun onlyPdfEpubAndTxtOpenWithoutConversion() {
        assertFalse(BookFileType.shouldConvertType(BookFileType.PDF))
        assertFalse(BookFileType.shouldConvertType(BookFileType.EPUB))
        assertFalse(BookFileType.shouldConvertType(BookFileType.TXT))
        assertTrue(BookFileType.shouldConvertType(BookFileType.MOBI))
        // An unknown extension still yields a type from fromExtension, and that type counts as
        // needing conversion.
        assertTrue(BookFileType.shouldConvertType(BookFileType.fromExtension("xyz")))
    }
}
