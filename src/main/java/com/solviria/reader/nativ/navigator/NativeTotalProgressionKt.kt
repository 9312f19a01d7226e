/*
 * Turns a chapter index and in-chapter progression into whole-book progression for online books.
 * When the chapter count is unknown, Readium's value is used instead.
 */
@file:JvmName("NativeTotalProgressionKt")

package com.solviria.reader.nativ.navigator

fun resolveNativeTotalProgression(
    onlineChapterCount: Int?,
    chapterIndex: Int,
    chapterProgression: Double,
    onlineChapterEndReached: Boolean,
    readiumTotalProgression: Double?,
): Double? {
    if (onlineChapterCount == null) return readiumTotalProgression
    if (onlineChapterCount <= 0 || chapterIndex !in 0 until onlineChapterCount) return null
    if (!chapterProgression.isFinite()) return null

    val clampedProgression = chapterProgression.coerceIn(0.0, 1.0)
    if (onlineChapterEndReached && chapterIndex == onlineChapterCount - 1) return 1.0
    // For example, chapter 2 of 4 at 0.5 gives (2 + 0.5) / 4 = 0.625.
    return ((chapterIndex + clampedProgression) / onlineChapterCount).coerceIn(0.0, 1.0)
}
