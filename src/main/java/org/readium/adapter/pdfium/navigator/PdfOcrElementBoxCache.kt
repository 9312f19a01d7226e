package org.readium.adapter.pdfium.navigator

import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.publication.pdf.PdfOcrBoundingBoxJson

/**
 * Keeps the parsed OCR element boxes of the pages last asked for, so a page's box JSON is parsed
 * once per stored version (file, page and update time) rather than on every redraw.
 */
internal class PdfOcrElementBoxCache(private val maxPages: Int = 8) {

    private data class Key(val filePath: String, val pageIndex: Int, val updatedAt: Long)

    private val boxes = object : LinkedHashMap<Key, List<PdfOcrBoundingBoxJson.ElementBox>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, List<PdfOcrBoundingBoxJson.ElementBox>>?): Boolean =
            size > maxPages
    }

    /** The page's element boxes; none when it has no text or box JSON, or the JSON is malformed. */
    @Synchronized
    fun boxesFor(page: PdfOcrPageEntity): List<PdfOcrBoundingBoxJson.ElementBox> {
        val key = Key(page.filePath, page.pageIndex, page.updatedAt)
        return boxes.getOrPut(key) {
            val text = page.text
            val json = page.boundingBoxesJson
            if (text.isNullOrBlank() || json.isNullOrBlank()) {
                emptyList()
            } else {
                runCatching { PdfOcrBoundingBoxJson.parseElementBoxes(json, text) }.getOrDefault(emptyList())
            }
        }
    }
}
