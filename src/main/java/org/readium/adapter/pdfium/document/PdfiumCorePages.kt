package org.readium.adapter.pdfium.document

import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

/**
 * Closes page [pageIndex] of [document] if it is open, so that rendering one page after another
 * doesn't keep every page in native memory until the document closes. pdfium-android keeps open
 * pages in the document's page table and offers no public call for one page, so the page is
 * taken out of that table and closed through the core's native page close.
 */
internal fun PdfiumCore.closePage(document: PdfDocument, pageIndex: Int) {
    @Suppress("UNCHECKED_CAST")
    val pages = PdfDocument::class.java.getDeclaredField("mNativePagesPtr")
        .apply { isAccessible = true }
        .get(document) as MutableMap<Int, Long>
    val pagePtr = synchronized(pages) { pages.remove(pageIndex) } ?: return
    PdfiumCore::class.java.getDeclaredMethod("nativeClosePage", Long::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .invoke(this, pagePtr)
}
