/*
 * Stores an ordered list of OCR model candidate names as a JSON array string and reads it back,
 * dropping duplicates while keeping first-seen order; unreadable stored input parses to an empty
 * list.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import org.json.JSONArray
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity

internal fun encodeModelCandidates(candidates: List<String>): String =
    candidates.toJsonArray()

fun PdfOcrDocumentEntity.parseOrderedOcrModelCandidates(): List<String> =
    runCatching {
        val array = JSONArray(orderedOcrModelCandidates.orEmpty())
        buildList {
            for (index in 0 until array.length()) {
                // Blank entries are skipped; distinct then keeps only the first occurrence of each
                // repeated name.
                array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }.distinct()
    }.getOrDefault(emptyList())

private fun List<String>.toJsonArray(): String = JSONArray().apply {
    this@toJsonArray.distinct().forEach { put(it) }
}.toString()
