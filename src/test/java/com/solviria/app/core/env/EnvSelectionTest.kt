package com.solviria.app.core.env

import com.solviria.app.env.EnvConfig
import com.solviria.app.env.EnvManager
import com.solviria.app.page.Pages
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Environment config selection: the saved environment picks the config and the key prefix at the start. */
@RunWith(RobolectricTestRunner::class)
class EnvSelectionTest {

    @Test
    fun switchingOnlySavesTheEnvironmentThatTheNextStartSelects() = runBlocking {
        Pages.awaitInit()
        val prefs = Pages.container.coreAppPreference
        val running = Pages.container.envManager
        try {
            running.switchEnv(Environment.TEST)
            assertEquals(Environment.PRO, running.getCurrentEnv())
            val next = EnvManager(prefs)
            next.init(Pages.app)
            assertEquals(Environment.TEST, next.getCurrentEnv())
            assertEquals(EnvConfig.getTest(), next.getCurrentEnvConfig())
            assertEquals("test_books", next.getNameWithEnvPrefix("books"))
        } finally {
            // The preference store outlives the test's app in this JVM.
            prefs.saveEnvironment(Environment.PRO)
        }
    }
}
