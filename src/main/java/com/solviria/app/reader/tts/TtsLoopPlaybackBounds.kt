/*
 * Decides whether a text-to-speech locator still lies inside a loop range, and where looped
 * playback should resume. Locators are matched by plain equality first, then by the chapterIndex
 * and charOffsetInChapter extras, and otherwise by href and surrounding text.
 * TtsLoopPlaybackBounds picks the check from its mode, and the resume and seek helpers build on
 * those checks.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import com.solviria.app.reader.tts.chunk.ChunkTtsNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator

/**
 * Returns whether [locator] is at or past the loop [boundary].
 */
internal fun hasReachedBoundary(locator: Locator, boundary: Locator): Boolean {
    return isAtOrPastBoundary(locator, boundary)
}

/**
 * A locator equal to the boundary counts as reached even when neither carries position extras.
 */
private fun isAtOrPastBoundary(locator: Locator, boundary: Locator): Boolean {
    if (isSameLocator(locator, boundary)) {
        return true
    }
    val locatorExtras = locator.locations.otherLocations
    val boundaryExtras = boundary.locations.otherLocations
    val locatorIndex = locatorExtras["chapterIndex"] as? Number
    val boundaryIndex = boundaryExtras["chapterIndex"] as? Number
    // Chapter indices settle the order first: locator chapter 5 against boundary chapter 4 returns
    // true, 3 against 4 returns false, and equal chapters fall through to the character offset
    // check.
    if (locatorIndex != null && boundaryIndex != null) {
        when {
            locatorIndex.toInt() > boundaryIndex.toInt() -> return true
            locatorIndex.toInt() < boundaryIndex.toInt() -> return false
        }
    } else if (locator.href != boundary.href) {
        // Without chapter indices on both sides, locators whose href values differ are never
        // treated as reached.
        return false
    }
    // If either side lacks a character offset, the boundary is not reached. For example, offset
    // 120 against boundary 120 returns true.
    val locatorChar = locatorExtras["charOffsetInChapter"] as? Number
    val boundaryChar = boundaryExtras["charOffsetInChapter"] as? Number
    return locatorChar != null && boundaryChar != null &&
        locatorChar.toInt() >= boundaryChar.toInt()
}

internal fun isSameLocator(first: Locator, second: Locator): Boolean {
    if (first == second) return true
    if (first.href != second.href) return false
    val firstExtras = first.locations.otherLocations
    val secondExtras = second.locations.otherLocations
    val firstChapter = firstExtras["chapterIndex"] as? Number
    val secondChapter = secondExtras["chapterIndex"] as? Number
    val firstChar = firstExtras["charOffsetInChapter"] as? Number
    val secondChar = secondExtras["charOffsetInChapter"] as? Number
    // Positions decide only when all four extras exist. Otherwise the highlights are compared with
    // blank highlights treated as null, together with the preceding text.
    return if (firstChapter != null && secondChapter != null && firstChar != null && secondChar != null) {
        firstChapter.toInt() == secondChapter.toInt() && firstChar.toInt() == secondChar.toInt()
    } else {
        first.text.highlight.takeIf { !it.isNullOrBlank() } ==
            second.text.highlight.takeIf { !it.isNullOrBlank() } &&
            first.text.before == second.text.before
    }
}

/**
 * Chooses where loop-policy playback should resume.
 */
internal suspend fun resolveLoopPolicyResumeLocator(
    lastPlayedLocator: Locator?,
    oldBoundaryLocator: Locator?,
    followingLocatorResolver: suspend (Locator) -> Locator?,
): Locator? {
    // Resumes at the locator that follows the last one played. If no following locator resolves,
    // or nothing was played, it falls back to the old boundary.
    return if (lastPlayedLocator != null) {
        followingLocatorResolver(lastPlayedLocator) ?: oldBoundaryLocator
    } else {
        oldBoundaryLocator
    }
}

/**
 * Returns whether the seek succeeded. A ChunkTtsNavigator moves through jumpTo, and other
 * navigators move through go and then start playback if it is not already set to play.
 */
internal fun TextAwareMediaNavigator<*, *, *>.seekToLocator(locator: Locator): Boolean {
    return if (this is ChunkTtsNavigator) {
        jumpTo(locator)
    } else {
        val seeked = go(locator, false)
        // play() runs only after a successful go() and only when playWhenReady is false.
        if (seeked && !playback.value.playWhenReady) {
            play()
        }
        seeked
    }
}

internal fun isFollowingLocatorOutOfBounds(
    bounds: TtsLoopPlaybackBounds,
    followingLocator: Locator?,
): Boolean = followingLocator != null && !bounds.isOutOfBounds(followingLocator)

/**
 * True only when looping is active, bounds exist, and the pending locator passes the bounds check.
 */
internal fun isResumeWithinLoopBounds(
    mode: TtsLoopPlaybackMode,
    bounds: TtsLoopPlaybackBounds?,
    pendingResumeLocator: Locator,
): Boolean = mode != TtsLoopPlaybackMode.OFF && bounds != null &&
    !bounds.isOutOfBounds(pendingResumeLocator)

data class TtsLoopPlaybackBounds(
    val mode: TtsLoopPlaybackMode,
    val startLocator: Locator,
    val endExclusiveLocator: Locator?,
) {
    fun isOutOfBounds(locator: Locator): Boolean {
        return when (mode) {
            TtsLoopPlaybackMode.CHAPTER -> {
                // In CHAPTER mode, any locator whose chapter target differs from that of
                // startLocator is outside the bounds.
                ChunkNavigationUtils.chapterTargetOf(locator) != ChunkNavigationUtils.chapterTargetOf(startLocator)
            }

            TtsLoopPlaybackMode.SENTENCE, TtsLoopPlaybackMode.PARAGRAPH -> {
                // A null end locator means sentence and paragraph loops never report out of
                // bounds.
                endExclusiveLocator?.let { hasReachedBoundary(locator, it) } ?: false
            }

            TtsLoopPlaybackMode.OFF -> false
        }
    }
}
