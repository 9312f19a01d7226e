/*
 * Holds the book sources with their enable flags, plus a per-source capture count and its minimum
 * and maximum.
 */
package com.solviria.app.data.model.domain.search

data class BookSourceInfo(
    val bookSourceList: List<BookSource>,

    val captureCountEachSource: Int,
    val minCaptureCountEachSource: Int,
    val maxCaptureCountEachSource: Int
) {
    data class BookSource(
        val id: String,
        val name: String,
        val enable: Boolean,
    )
}
