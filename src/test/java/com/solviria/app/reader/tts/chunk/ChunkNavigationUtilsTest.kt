/*
 * Checks the read-aloud chapter-stop helpers against locators that may carry a chapterIndex in
 * otherLocations. The tests follow the path a stop takes: a locator is resolved to a chapter
 * target, the playing locator is matched against that target, a saved stop session is restored,
 * and navigation is ordered before playback. No test shares state with another.
 */
package com.solviria.app.reader.tts.chunk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

/** Chapter-stop rules of read-aloud: which chapter a locator is in, when playback is on the target chapter, what is restored. */
class ChunkNavigationUtilsTest {

    /**
     * Builds a text locator. With a null chapterIndex, otherLocations is empty; otherwise it holds
     * the value under the chapterIndex key. The parameter is Any? so the tests can pass an Int, a
     * Double or a String.
     */
    private fun locator(href: String, chapterIndex: Any? = null) = Locator(
        href = Url(href)!!,
        mediaType = MediaType.TEXT,
        locations = Locator.Locations(otherLocations = chapterIndex?.let { mapOf("chapterIndex" to it) } ?: emptyMap()),
    )

    @Test
    fun nativeChapterIndexWinsOverHref() {
        // An Int index gives a Native target, and a Double 2.9 gives Native(2), so the fraction is
        // dropped rather than rounded up. With no index, or with the String "7", the href is used
        // as a Readium target. A null locator gives no target at all.
        assertEquals(ChapterTarget.Native(3), locator("c1.html", 3).chapterTargetOf())
        assertEquals(ChapterTarget.Native(2), locator("c1.html", 2.9).chapterTargetOf())
        assertEquals(ChapterTarget.Readium("c1.html"), locator("c1.html").chapterTargetOf())
        assertEquals(ChapterTarget.Readium("c1.html"), locator("c1.html", "7").chapterTargetOf())
        assertNull(ChunkNavigationUtils.chapterTargetOf(null))
    }

    @Test
    fun nativeAndReadiumTargetsNeverMatch() {
        // The Readium side is cast to ChapterTarget, so the check compares two targets of
        // different kinds whose values look the same: Native 0 must not equal Readium "0".
        assertFalse(ChapterTarget.Native(0) == (ChapterTarget.Readium("0") as ChapterTarget))
    }

    @Test
    fun onTargetChapterOnlyWhileEnabled() {
        val target = ChapterTarget.Native(4)
        // A match needs three things: the flag on, a target, and the same native index. Index 4
        // against target 4 matches. Index 5, the flag off, or a null target each give false.
        assertTrue(isOnTargetChapter(true, target, locator("x", 4)))
        assertFalse(isOnTargetChapter(true, target, locator("x", 5)))
        assertFalse(isOnTargetChapter(false, target, locator("x", 4)))
        assertFalse(ChunkNavigationUtils.isOnTargetChapter(true, null, locator("x", 4)))
    }

    @Test
    fun snapshotIsRestoredOnlyForAnAttachedSession() {
        val resume = locator("c2.html", 2)
        val snapshot = ChapterStopSessionSnapshot(ChapterTarget.Native(2), resume)
        // With an attached session, both the target and the resume locator come back and the flag
        // is true. Detached, everything is cleared. Attached but with no target, the flag is false
        // and the resume locator is still kept.
        assertEquals(RestoredChapterStopState(true, ChapterTarget.Native(2), resume), ChunkNavigationUtils.restoreStopState(true, snapshot))
        assertEquals(RestoredChapterStopState(false, null, null), restoredStateFrom(false, snapshot))
        assertEquals(RestoredChapterStopState(false, null, resume), restoredStateFrom(true, ChapterStopSessionSnapshot(null, resume)))
    }

    @Test
    fun navigationRunsBeforePlaybackFromTheSameLocator() {
        val calls = mutableListOf<String>()
        val target = locator("c3.html", 3)
        // The two callbacks record the calls in the order they happen. Both must get the same
        // locator's href, with navigate first.
        ChunkNavigationUtils.navigateAndStartPlayback(target, { calls += "navigate:${it.href}" }, { calls += "play:${it.href}" })
        assertEquals(listOf("navigate:c3.html", "play:c3.html"), calls)
    }

    @Test
    fun loopBoundsConditionsNeedBothFlags() {
        // Each helper is true only when both flags are true. For each helper, one asserted case
        // has both flags true and one has a single false flag.
        assertTrue(isDetachedWithLoopBounds(true, true))
        assertFalse(isDetachedWithLoopBounds(true, false))
        assertFalse(isExistingSessionWithLoopBounds(false, true))
        assertTrue(isExistingSessionWithLoopBounds(true, true))
    }
}
