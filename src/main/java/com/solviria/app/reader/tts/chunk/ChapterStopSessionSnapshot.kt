package com.solviria.app.reader.tts.chunk

import org.readium.r2.shared.publication.Locator

/**
 * 章节停读会话快照。
 */
data class ChapterStopSessionSnapshot(
    val targetChapter: ChapterTarget?,
    val pendingResumeLocator: Locator?,
)
