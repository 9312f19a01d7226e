/*
 * Drives SyncManager two ways and checks the states it replays. The first test calls it directly
 * with an init flag that the test sets by hand. The second runs it through the app process and a
 * local server, and also counts how often the upgrade check is requested. It waits with
 * Pages.until, because those states and requests arrive asynchronously.
 */
package com.solviria.app.di

import android.app.Activity
import androidx.startup.InitializationProvider
import com.solviria.app.page.Pages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sync.SyncManager
import sync.SyncState
import java.util.concurrent.CopyOnWriteArrayList

/** The lifecycle tasks' triggers: SyncManager turns foreground/background into sync states, which the tasks follow. */
@RunWith(RobolectricTestRunner::class)
class ForegroundSyncTest {

    @Test
    fun syncTurnsActiveOnlyInForegroundAfterInit() {
        val initialized = MutableStateFlow(false)
        // The unconfined scope runs the manager's collection on the caller's thread, so each
        // call's emission is in replayCache by the next line.
        val manager = SyncManager(CoroutineScope(Dispatchers.Unconfined), initialized)
        manager.handleForeground(true)
        // A foreground reported before init is held back: nothing is emitted yet.
        assertEquals(emptyList<SyncState>(), manager.syncState.replayCache)
        initialized.value = true
        // Setting the flag releases the held foreground. The second field follows
        // handleForeground's argument, as the (true, false) below shows.
        assertEquals(SyncState(true, true), manager.syncState.replayCache.last())
        manager.handleBackground()
        assertEquals(SyncState(false, false), manager.syncState.replayCache.last())
        manager.handleForeground(false)
        assertEquals(SyncState(true, false), manager.syncState.replayCache.last())
    }

    @Test
    fun lifecycleTasksRunOnEachForeground() {
        val app = Pages.app
        val container = Pages.container
        val upgradeChecks = CopyOnWriteArrayList<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only upgrade-check paths are recorded, and every request gets a 404, so the
                // count shows requests made, not answers used.
                if (request.path!!.startsWith("/api/configs/upgrades")) upgradeChecks += request.path!!
                return MockResponse().setResponseCode(404)
            }
        }
        server.start()
        try {
            // The shared client is pointed at the mock before the test waits for init.
            container.retrofitClient.updateServerUrl(server.url("/").toString())
            Pages.awaitInit()
            // Robolectric creates no manifest providers: androidx.startup's starts the process lifecycle.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            // A bare Activity going through its lifecycle is enough to move the process to
            // foreground.
            val screen = Robolectric.buildActivity(Activity::class.java).setup()
            awaitState(container, SyncState(true, true))
            // AppUpgradeDialogTask checks the app version on every foreground.
            Pages.until { upgradeChecks.size == 1 }
            screen.pause().stop()
            // The process lifecycle reports a stop after a delay, so a second of idling lets the
            // background state arrive.
            Pages.idleFor(1_000)
            awaitState(container, SyncState(false, false))
            // Going to background triggers no new upgrade check.
            assertEquals(1, upgradeChecks.size)
            screen.restart()
            awaitState(container, SyncState(true, false))
            // A second foreground checks again, even though the first check got a 404.
            Pages.until { upgradeChecks.size == 2 }
        } finally {
            server.shutdown()
        }
    }

    /**
     * Polls the last replayed state, because states are emitted off the test thread. The state's
     * text labels the wait if it times out.
     */
    private fun awaitState(container: AppContainer, state: SyncState) =
        Pages.until("$state") { container.syncManager.syncState.replayCache.lastOrNull() == state }
}
