/*
 * Holds an optional chapter, character span and CFI, plus precision and source.
 */
package com.solviria.reader.nativ.navigator

data class NormalizedNativeLocation(
    val chapterIndex: Int?,
    val charStart: Int?,
    val charEnd: Int?,
    val fullCfi: String?,
    val precision: NativeLocationPrecision,
    val source: NativeLocationSource
)
