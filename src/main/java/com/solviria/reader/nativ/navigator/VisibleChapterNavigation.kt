/*
 * Finds the nearest chapter index after or before centerIndex that is below chapterCount and not
 * hidden, or returns null if there is none.
 */
package com.solviria.reader.nativ.navigator

fun nextVisibleChapterIndex(
    centerIndex: Int,
    chapterCount: Int,
    hiddenChapterIndices: Set<Int>
): Int? = (centerIndex + 1 until chapterCount).firstOrNull { index ->
    index !in hiddenChapterIndices
}

fun previousVisibleChapterIndex(
    centerIndex: Int,
    chapterCount: Int,
    hiddenChapterIndices: Set<Int>
): Int? = (centerIndex - 1 downTo 0).firstOrNull { index ->
    index < chapterCount && index !in hiddenChapterIndices
}
