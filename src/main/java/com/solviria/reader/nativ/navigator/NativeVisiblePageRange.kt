/*
 * Holds one chapter's visible character span, whose end offset is inclusive.
 */
package com.solviria.reader.nativ.navigator

internal data class NativeVisiblePageRange(
    val chapterIndex: Int,
    val charStart: Int,
    val charEndInclusive: Int
)
