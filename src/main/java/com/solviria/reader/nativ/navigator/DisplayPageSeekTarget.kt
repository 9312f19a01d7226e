package com.solviria.reader.nativ.navigator

/**
 * Where a seek to display page [displayPageIndex] lands: page [pageOffset] of chapter
 * [chapterIndex] (Int.MAX_VALUE for "its last page").
 */
internal data class DisplayPageSeekTarget(
    val chapterIndex: Int,
    val pageOffset: Int,
    val displayPageIndex: Int,
)
