/*
 * One segment maps all 15 characters of the text onto frames 0 to 1500. The tests check the word
 * range returned for a given number of played frames, and that a new segment must start where the
 * last one ended.
 */
package com.solviria.app.reader.tts.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

// Which word the offline engine highlights for the audio frames played so far.
class TtsSegmentTrackerTest {
    private fun tracker() = TtsSegmentTracker("Hello big world", "en").apply {
        addSegment(OfflineTtsSegment(textStart = 0, textEnd = 15, frameStart = 0, frameEnd = 1500))
    }

    @Test
    fun nothingPlayedHighlightsNothing() = assertNull(tracker().rangeForFrames(0))

    /**
     * 750 frames is half of 1500, which falls in "big", characters 6 to 8.
     */
    @Test
    fun halfwayHighlightsTheMiddleWord() = assertEquals(6..8, tracker().rangeForFrames(750))

    @Test
    fun theEndHighlightsTheLastWord() = assertEquals(10..14, tracker().rangeForFrames(1500))

    @Test(expected = IllegalArgumentException::class)
    fun segmentsMustFollowEachOtherWithoutGap() {
        // The tracker already ends at frame 1500, so a segment starting at 1600 leaves a gap and
        // is rejected.
        tracker().addSegment(OfflineTtsSegment(textStart = 0, textEnd = 5, frameStart = 1600, frameEnd = 1700))
    }
}
