package com.solviria.app.core.env

import com.solviria.app.env.EnvConfig
import com.solviria.app.env.EnvManager
import android.widget.RadioButton
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.model.pref.LoginInfoPref
import com.solviria.app.data.preference.user.UserPreference
import com.solviria.app.di.AppContainer
import com.solviria.app.page.Pages
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.debug.DebugActivity
import com.solviria.app.page.splashscreen.SplashActivity
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Environment config selection: the saved environment picks the config and the key prefix at the
 * start; the debug page's switch restarts the app, whose next start opens that environment's database.
 */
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

    @Test
    fun debugPagesSwitchToTestRestartsTheAppAndTheNextStartOpensTheTestDatabase() {
        Pages.awaitInit()
        val prefs = Pages.container.coreAppPreference
        try {
            val page = Pages.open<DebugActivity>(DebugActivity.route())
            Pages.views(page.bound("envRadioGroup")).filterIsInstance<RadioButton>().first { it.text == "TEST" }.performClick()
            page.bound("resetButton").performClick()
            Pages.until("the restart") { Pages.idleFor(100); shadowOf(Pages.app).peekNextStartedActivity() != null }
            assertEquals(SplashActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
            // The next start, a new container on the same data; a guest signs in there and gets
            // the database of the environment chosen.
            val next = AppContainer.create(Pages.app).apply { init(Pages.app) }
            runBlocking {
                UserLocalDataSource(UserPreference(next.envManager)).saveLoginInfo(LoginInfoPref(LoginType.GUEST.value, "g-env", "t"))
                next.userRepository.loadLoginAndUserData()
            }
            Pages.until("the guest's database") { next.appDBManager.database?.openHelper?.databaseName?.contains("g-env") == true }
            assertEquals("readin_test_g-env.db", next.appDBManager.database!!.openHelper.databaseName)
        } finally {
            runBlocking { prefs.saveEnvironment(Environment.PRO) }
        }
    }
}
