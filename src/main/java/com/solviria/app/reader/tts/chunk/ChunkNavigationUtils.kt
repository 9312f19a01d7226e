package com.solviria.app.reader.tts.chunk

import org.readium.r2.shared.publication.Locator

/**
 * 章节 TTS 点击播放语义：
 * - [onNavigateToLocator] 负责把阅读器位置定向到目标章节；
 * - [onStartPlayback] 随后直接以同一 locator 发起播放。
 */
fun navigateAndStartPlayback(
    locator: Locator,
    onNavigateToLocator: (Locator) -> Unit,
    onStartPlayback: (Locator) -> Unit,
): Unit {
    // Navigation runs first so the reader is already positioned on the target chapter when
    // playback starts from the same locator.
    onNavigateToLocator(locator)
    onStartPlayback(locator)
}

/**
 * 从快照恢复 chapter-stop 状态。
 *
 * 规则：
 * - 仅当会话已 attach 且快照存在时恢复；
 * - `enabled` 由是否存在 targetChapter 决定；
 * - 若未 attach，返回全空状态。
 */
fun restoredStateFrom(
    attachedSession: Boolean,
    sessionSnapshot: ChapterStopSessionSnapshot?,
): RestoredChapterStopState {
    // The snapshot is ignored unless the session is attached, so all fields then come out null and
    // enabled is false.
    val snapshot = sessionSnapshot.takeIf { attachedSession }
    return RestoredChapterStopState(
        enabled = snapshot?.targetChapter != null,
        targetChapter = snapshot?.targetChapter,
        pendingResumeLocator = snapshot?.pendingResumeLocator,
    )
}

/**
 * 判断当前 locator 是否已经位于 chapter-stop 目标章节。
 */
fun isOnTargetChapter(
    enabled: Boolean,
    targetChapter: ChapterTarget?,
    locator: Locator,
): Boolean {
    // While chapter-stop is disabled there is never a match, even if a stale targetChapter is
    // passed.
    if (!enabled) {
        return false
    }
    return targetChapter == locator.chapterTargetOf()
}

/**
 * 提取章节目标标识：
 * - 优先使用 native locator 的 `chapterIndex`；
 * - 回退到 Readium `href`。
 */
fun Locator.chapterTargetOf(): ChapterTarget {
    // Any numeric chapterIndex is accepted and truncated by toInt; a missing or non-number value
    // falls back to the href.
    val nativeChapterIndex = locations.otherLocations["chapterIndex"] as? Number
    return nativeChapterIndex?.let { ChapterTarget.Native(it.toInt()) }
        ?: ChapterTarget.Readium(href.toString())
}

/** The chapter-navigation rules of this file under the names their callers use. */
object ChunkNavigationUtils {
    fun chapterTargetOf(locator: Locator?): ChapterTarget? = locator?.chapterTargetOf()

    fun restoreStopState(attachedSession: Boolean, sessionSnapshot: ChapterStopSessionSnapshot?): RestoredChapterStopState =
        restoredStateFrom(attachedSession, sessionSnapshot)

    fun isOnTargetChapter(enabled: Boolean, targetChapter: ChapterTarget?, locator: Locator): Boolean =
        com.solviria.app.reader.tts.chunk.isOnTargetChapter(enabled, targetChapter, locator)

    fun navigateAndStartPlayback(locator: Locator, onNavigateToLocator: (Locator) -> Unit, onStartPlayback: (Locator) -> Unit) =
        com.solviria.app.reader.tts.chunk.navigateAndStartPlayback(locator, onNavigateToLocator, onStartPlayback)
}
