/*
 * Runs the offline-model download run store against the application context under Robolectric. A
 * catalog built from a version string is turned into a run, which is then reused, refused,
 * replaced or updated. A run's progress is checked over its model unit and its voice units. Within
 * a test, each call sees the run left by the call before it, and replace and update must name the
 * current run id.
 */
package com.solviria.app.reader.tts.offline

import androidx.test.core.app.ApplicationProvider
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The one stored offline-model download run: when it is reused, replaced or dropped, and its progress.
@RunWith(RobolectricTestRunner::class)
class OfflineTtsDownloadRunStoreTest {
    /**
     * JUnit makes one test-class instance per test method, so each test gets a freshly built store
     * object.
     */
    private val store = OfflineTtsDownloadRunStore(ApplicationProvider.getApplicationContext())

    /**
     * A catalog with a 1_000_000 package and one voice. Only the version differs between calls,
     * and it decides between reuse and refusal below.
     */
    private fun catalog(version: String) = OfflineModelDownloadDTO(
        "m", "t", version, "manifest", 1_000_000, listOf("en"),
        listOf(OfflineVoiceDownloadDTO("v1", "1", "Voice", "f", "en", null, "demo", "ref", "text")),
    )

    @Test
    fun anUnfinishedRunIsReusedAndOnlyAFinishedOneIsOverwrittenSilently() = runBlocking {
        // The same version, asked for while the first run is unfinished, gives back the same run
        // id.
        val first = store.createOrReuseRun(catalog("1"))
        assertEquals(first.runId, store.createOrReuseRun(catalog("1")).runId)
        // A newer model may not silently drop an unfinished download.
        assertThrows(IllegalStateException::class.java) { runBlocking { store.createOrReuseRun(catalog("2")) } }

        // Once the run is marked FINISHED, a request for the same version makes a new run with a
        // new id, in PENDING status.
        store.updateRun(first.runId) { it.copy(status = OfflineTtsDownloadRunStatus.FINISHED) }
        val next = store.createOrReuseRun(catalog("1"))
        assertNotEquals(first.runId, next.runId)
        assertEquals(OfflineTtsDownloadRunStatus.PENDING, next.status)
    }

    @Test
    fun replacementAndUpdatesNeedTheCurrentRunId() = runBlocking {
        val old = store.createOrReuseRun(catalog("1"))
        // A stale id is rejected both ways: replaceUnfinishedRun throws, and updateRun returns
        // null without calling its lambda.
        assertThrows(IllegalStateException::class.java) { runBlocking { store.replaceUnfinishedRun("stale", catalog("2")) } }
        assertNull(store.updateRun("stale") { error("must not run") })

        // Replacing under the current id stores the new catalog's run, and readLatestRun returns
        // it.
        val replaced = store.replaceUnfinishedRun(old.runId, catalog("2"))
        assertEquals(replaced, store.readLatestRun())
        // A run whose voices no longer match its catalog reads as absent.
        store.updateRun(replaced.runId) { it.copy(voices = emptyList()) }
        assertNull(store.readLatestRun())
    }

    @Test
    fun progressStopsAt99UntilEveryUnitIsDone() {
        val done = OfflineDownloadUnitRecord(status = OfflineDownloadUnitStatus.SUCCEEDED)
        // The model unit starts as SUCCEEDED, while the voice's units come from the catalog.
        val run = OfflineTtsDownloadRun("r", catalog("1"), model = done)
        // 1 MB package + two 200 KiB voice assets: the package alone is 70%.
        assertEquals(70, run.overallProgressPercent())
        val voice = run.voices.single()
        // Every byte received but one unit still running: not 100 yet.
        val allBytesIn = OfflineDownloadUnitRecord(OfflineDownloadUnitStatus.RUNNING, receivedBytes = 9, totalBytes = 9)
        // The demo unit is done, and the reference unit's received bytes equal its total but it is
        // still RUNNING. This caps the result at 99. Only when both units are SUCCEEDED does it
        // reach 100.
        assertEquals(99, run.copy(voices = listOf(voice.copy(demo = done, reference = allBytesIn))).overallProgressPercent())
        assertEquals(100, run.copy(voices = listOf(voice.copy(demo = done, reference = done))).overallProgressPercent())
    }
}
