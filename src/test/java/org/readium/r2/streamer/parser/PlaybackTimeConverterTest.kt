package org.readium.r2.streamer.parser

import org.junit.Assert.assertEquals
import org.junit.Test

/** Read-aloud time of an amount of text (TXT and PDF playback progress rest on it). */
class PlaybackTimeConverterTest {

    @Test
    fun timeGrowsWithTextAndShrinksWithSpeed() {
        assertEquals(10_000L, PlaybackTimeConverter.toMillis(40, 1.0))
        assertEquals(5_000L, PlaybackTimeConverter.toMillis(40, 2.0))
        assertEquals(20_000L, PlaybackTimeConverter.toMillis(40, 0.5))
    }

    @Test
    fun aSpeedOfZeroOrLessCountsAsNormal() {
        assertEquals(10_000L, PlaybackTimeConverter.toMillis(40, 0.0))
        assertEquals(10_000L, PlaybackTimeConverter.toMillis(40, -1.0))
    }
}
