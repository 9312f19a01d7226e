/*
 * Each test first parks a gated task on the PdfOcrTaskArbiter worker and waits for it to start, so
 * the tasks submitted next all wait in the queue. Opening the gate then lets them run, and the
 * recorded order shows how the queue was sorted. Each test uses its own owner object.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTaskArbiter.Priority

/** The OCR task arbiter: one task at a time, lowest priority value first, ties first-in first-out. */
class PdfOcrTaskArbiterTest {

    /** Submits a task that holds the worker until [gate] completes. */
    private fun occupyWorker(owner: Any, gate: CompletableDeferred<Unit>, started: CompletableDeferred<Unit>) =
        PdfOcrTaskArbiter.submit(owner, Priority.SUPPORT_SAMPLE) { started.complete(Unit); gate.await() }

    @Test
    fun queuedTasksRunByPriorityThenInSubmissionOrder() = runBlocking {
        val owner = Any()
        val gate = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()
        occupyWorker(owner, gate, started)
        // Without this wait, the first task submitted below could start at once, and the order
        // would depend on timing.
        withTimeout(5_000) { started.await() }

        // Synchronized because tasks may append from a thread other than the test's.
        val order = Collections.synchronizedList(mutableListOf<String>())
        val handles = listOf(
            "sample" to Priority.SUPPORT_SAMPLE,
            "current-1" to Priority.VIEWPORT_CURRENT,
            "tts" to Priority.TTS_BLOCKING,
            "current-2" to Priority.VIEWPORT_CURRENT,
            "backward" to Priority.VIEWPORT_BACKWARD,
        ).map { (name, priority) -> PdfOcrTaskArbiter.submit(owner, priority) { order += name } }
        gate.complete(Unit)
        withTimeout(5_000) { handles.forEach { it.result.await() } }

        // The tasks were submitted as sample, current-1, tts, current-2, backward; they run by
        // priority, and the two VIEWPORT_CURRENT tasks keep their submission order.
        assertEquals(listOf("tts", "current-1", "current-2", "backward", "sample"), order)
    }

    @Test
    fun aCancelledQueuedTaskNeverRunsAndARaisedOneRunsEarlier() = runBlocking {
        val owner = Any()
        val gate = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()
        occupyWorker(owner, gate, started)
        withTimeout(5_000) { started.await() }

        val order = Collections.synchronizedList(mutableListOf<String>())
        val forward = PdfOcrTaskArbiter.submit(owner, Priority.VIEWPORT_FORWARD) { order += "forward" }
        val dropped = PdfOcrTaskArbiter.submit(owner, Priority.VIEWPORT_CURRENT) { order += "dropped" }
        val raised = PdfOcrTaskArbiter.submit(owner, Priority.SUPPORT_SAMPLE) { order += "raised" }
        // Both changes happen while the gate holds the worker, so they act on queued tasks.
        dropped.cancel()
        raised.setPriority(Priority.TTS_BLOCKING)
        gate.complete(Unit)
        withTimeout(5_000) { forward.result.await(); raised.result.await() }

        assertTrue(dropped.result.isCancelled)
        // raised, now TTS_BLOCKING, overtakes forward, which was submitted before it.
        assertEquals(listOf("raised", "forward"), order)
    }

    @Test
    fun whenDrainedCancelsTheOwnersQueuedTasksAndWaitsForItsRunningOne() = runBlocking {
        val owner = Any()
        val other = Any()
        val gate = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()
        val running = occupyWorker(owner, gate, started)
        withTimeout(5_000) { started.await() }

        val queued = PdfOcrTaskArbiter.submit(owner, Priority.VIEWPORT_CURRENT) { }
        val othersTask = PdfOcrTaskArbiter.submit(other, Priority.VIEWPORT_CURRENT) { "done" }
        val drained = CompletableDeferred<Unit>()
        // Called while the owner has one task running and one queued, and another owner has one
        // queued.
        PdfOcrTaskArbiter.whenDrained(owner) { drained.complete(Unit) }

        // The queued task is cancelled at once, but the callback waits for the running one.
        assertTrue(queued.result.isCancelled)
        assertFalse(drained.isCompleted)
        gate.complete(Unit)
        withTimeout(5_000) { running.result.await(); drained.await() }
        // The other owner's task still runs and returns its value.
        assertEquals("done", withTimeout(5_000) { othersTask.result.await() })
    }
}
