/*
 * RagTaskManager is called without an instance, so its tasks outlive a single test; each test uses
 * its own book keys. The first test checks that tasks are keyed by book and that a task's shared
 * flow replays only its latest state. The second holds the first run open on a CompletableDeferred
 * while another start is tried, then joins the task's job and counts runs.
 */
package com.solviria.app.reader.manager.rag

import com.solviria.app.reader.manager.rag.model.RagProcessState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

// One RAG task per book, kept across reader sessions; a build is never started twice at once.
class RagTaskManagerTest {

    @Test
    fun aBookKeepsOneTaskThatReplaysOnlyItsLastState() = runBlocking {
        val task = RagTaskManager.getOrCreateTask("book://replay")
        task.emit(RagProcessState.ProcessingState(RagProcessState.Stage.UPLOADING, 10))
        task.emit(RagProcessState.SuccessState)

        val reopened = RagTaskManager.getOrCreateTask("book://replay")
        assertSame(task, reopened)
        assertNotSame(task, RagTaskManager.getOrCreateTask("book://other"))
        assertEquals(RagProcessState.SuccessState, reopened.sharedFlow.first())
    }

    @Test
    fun aSecondStartWhileRunningIsIgnoredButALaterOneRuns() = runBlocking {
        val runs = AtomicInteger()
        val release = CompletableDeferred<Unit>()
        RagTaskManager.startTask("book://once") { runs.incrementAndGet(); release.await() }
        // The first block is still suspended on release, so this start finds a running job and its
        // block never runs.
        RagTaskManager.startTask("book://once") { runs.incrementAndGet() }
        release.complete(Unit)
        withTimeout(5_000) { RagTaskManager.getOrCreateTask("book://once").job!!.join() }
        assertEquals(1, runs.get())

        // The earlier job has finished, so this start runs; the job joined next belongs to this
        // run.
        RagTaskManager.startTask("book://once") { runs.incrementAndGet() }
        withTimeout(5_000) { RagTaskManager.getOrCreateTask("book://once").job!!.join() }
        assertEquals(2, runs.get())
    }
}
