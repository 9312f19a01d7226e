package com.solviria.app.reader.tts.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Streaming synthesis: audio is handed on while it comes; a run only completes when every block
// was taken, otherwise what was captured is discarded.
class OfflineSynthesizerTest {
    private val events = mutableListOf<String>()

    private fun run(valid: () -> Boolean = { true }, accept: (FloatArray) -> Boolean = { true }) =
        OfflineSynthesizer.synthesize(
            text = "Hi",
            isValid = valid,
            synthesize = { _, onAudio -> onAudio(floatArrayOf(0.1f)); onAudio(floatArrayOf(0.2f)) },
            onSamples = { events += "samples"; accept(it) },
            onComplete = { events += "complete" },
            onDiscard = { events += "discard" },
        )

    @Test
    fun allBlocksTakenCompletes() {
        assertTrue(run())
        assertEquals(listOf("samples", "samples", "complete"), events)
    }

    @Test
    fun aRefusedBlockStopsAndDiscards() {
        assertFalse(run(accept = { false }))
        assertEquals(listOf("samples", "discard"), events)
    }

    @Test
    fun aStaleRunNeverStarts() {
        assertFalse(run(valid = { false }))
        assertEquals(listOf("discard"), events)
    }
}
