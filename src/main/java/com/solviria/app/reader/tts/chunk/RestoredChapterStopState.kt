package com.solviria.app.reader.tts.chunk

import org.readium.r2.shared.publication.Locator

/**
 * 恢复后的章节停读状态。
 */
data class RestoredChapterStopState(
    val enabled: Boolean,
    val targetChapter: ChapterTarget?,
    val pendingResumeLocator: Locator?,
)
