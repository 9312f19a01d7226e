package com.solviria.app.reader.tts.chunk

/**
 * 章节目标：优先使用 native chapterIndex，否则回退到 Readium href。
 */
sealed interface ChapterTarget {
    /**
     * A Native and a Readium target never compare equal, even when they refer to the same chapter.
     */
    data class Native(val chapterIndex: Int) : ChapterTarget
    data class Readium(val href: String) : ChapterTarget
}
