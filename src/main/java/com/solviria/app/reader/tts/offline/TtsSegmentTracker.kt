/*
 * Maps an audio playback position in frames to the word being spoken. Word spans are computed once
 * from a locale word BreakIterator, and segments are appended in frame order through addSegment.
 * rangeForFrames then picks the covering segment, interpolates a character position linearly and
 * returns the matching word clipped to that segment.
 */
package com.solviria.app.reader.tts.offline

import java.text.BreakIterator
import java.util.Locale

internal class TtsSegmentTracker(
    text: String,
    languageTag: String,
) {
    private val textLength = text.length
    private val wordSpans: List<IntRange> = buildList {
        val iterator = BreakIterator.getWordInstance(Locale.forLanguageTag(languageTag))
        iterator.setText(text)
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            val span = start until end
            // Skips spans of spaces and punctuation, keeping only those that contain a letter or
            // digit.
            if (span.any { Character.isLetterOrDigit(text.codePointAt(it)) }) {
                add(span)
            }
            start = end
            end = iterator.next()
        }
    }
    private val segments = mutableListOf<OfflineTtsSegment>()

    fun addSegment(segment: OfflineTtsSegment) {
        // Segments must fit the text and follow each other without gaps, starting at frame 0.
        require(segment.textEnd <= textLength)
        require(segment.frameStart == (segments.lastOrNull()?.frameEnd ?: 0L))
        segments += segment
    }

    fun rangeForFrames(playedFrames: Long): IntRange? {
        if (playedFrames <= 0L || wordSpans.isEmpty()) {
            return null
        }

        // Past the last frameEnd it falls back to the last segment, where the ratio clamps to 1.
        // For example, with text 10..20 and frames 0..1000, 500 played frames give a ratio of 0.5
        // and character 15.
        val segment = segments.firstOrNull { playedFrames <= it.frameEnd }
            ?: segments.lastOrNull()
            ?: return null
        val frameRatio = (
            playedFrames - segment.frameStart
        ).toDouble() / (segment.frameEnd - segment.frameStart).toDouble()
        val charRatio = frameRatio.coerceIn(
            0.0,
            1.0,
        )
        val currentChar = (segment.textStart + charRatio * (segment.textEnd - segment.textStart))
            .toInt()
            .coerceIn(segment.textStart, segment.textEnd - 1)
        val word = wordSpans.firstOrNull {
            it.first < segment.textEnd && it.last >= currentChar
        } ?: wordSpans.lastOrNull {
            it.first < segment.textEnd && it.last >= segment.textStart
        } ?: return null
        return word.first.coerceAtLeast(segment.textStart)..word.last.coerceAtMost(
            segment.textEnd - 1,
        )
    }
}
