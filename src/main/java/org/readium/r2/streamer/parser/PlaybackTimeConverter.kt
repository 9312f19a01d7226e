package org.readium.r2.streamer.parser

/**
 * Turns an amount of text (characters) into read-aloud time: [CHARS_PER_SECOND] characters a
 * second at speed 1.0, proportionally faster or slower at other speeds.
 */
object PlaybackTimeConverter {
    const val CHARS_PER_SECOND = 4.0

    /** Milliseconds to read [charCount] characters at [speed]; a speed at or below 0 counts as 1.0. */
    fun toMillis(charCount: Long, speed: Double): Long {
        val rate = CHARS_PER_SECOND * (if (speed > 0.0) speed else 1.0)
        return (charCount / rate * 1000).toLong()
    }
}
