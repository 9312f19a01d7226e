package com.solviria.app.reader.tts

/**
 * 进度为空或未满 1.0 时返回 false；
 * 进度已满时，比较章节索引或位置是否已到达最后一项。
 */
internal fun isAtEnd(
    position: Int?,
    totalProgression: Double?,
    lastPosition: Int?,
    chapterIndex: Int?,
    lastChapterIndex: Int?,
): Boolean {
    // Missing or partial progression counts as not at end; both indexes are only checked once
    // progression reaches 1.0.
    if (totalProgression == null || totalProgression < 1.0) {
        return false
    }

    // Chapter index takes priority over position when both pairs are present.
    if (chapterIndex != null && lastChapterIndex != null) {
        return chapterIndex >= lastChapterIndex
    }

    if (position != null && lastPosition != null) {
        return position >= lastPosition
    }

    // Full progression with no comparable index or position pair is treated as not at end.
    return false
}
