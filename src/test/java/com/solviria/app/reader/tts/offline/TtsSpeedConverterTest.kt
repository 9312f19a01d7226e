/*
 * Checks fixed points of the speed mapping: it is unchanged up to 1x, compressed above 1x, and
 * clamped at both ends.
 */
package com.solviria.app.reader.tts.offline

import org.junit.Assert.assertEquals
import org.junit.Test

// The reader's speed (0.5x..3x) maps onto what the offline player can play (0.5..1.8).
class TtsSpeedConverterTest {
    @Test
    fun normalSpeedStaysNormal() = assertEquals(1f, TtsSpeedConverter.toPlayerSpeed(1f), 1e-6f)

    @Test
    fun slowSpeedsMapOneToOne() = assertEquals(0.75f, TtsSpeedConverter.toPlayerSpeed(0.75f), 1e-6f)

    /**
     * 2x becomes 1.4, below the 1.8 ceiling, so fast speeds are scaled down rather than cut off.
     */
    @Test
    fun fastSpeedsAreCompressed() = assertEquals(1.4f, TtsSpeedConverter.toPlayerSpeed(2f), 1e-5f)

    @Test
    fun speedsOutsideThePlayersRangeAreClamped() {
        assertEquals(1.8f, TtsSpeedConverter.toPlayerSpeed(4f), 1e-6f)
        assertEquals(0.5f, TtsSpeedConverter.toPlayerSpeed(0.25f), 1e-6f)
    }
}
