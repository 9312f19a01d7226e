package com.solviria.app.page

import android.app.Activity
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.debug.DebugActivity
import com.solviria.app.page.feedback.FeedbackActivity
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.app.page.profile.ProfileViewModel
import com.solviria.app.page.setting.SettingsActivity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The "Me" page and the pages its entries open: settings, config, about, debug, feedback, login; the feedback sheet. */
@RunWith(RobolectricTestRunner::class)
// The WeChat SDK's classes (login) are version 51 without stack-map frames, which the JVM refuses;
// instrumented by Robolectric they get frames computed.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class ProfileAreaTest {

    @Before
    fun started() { Pages.awaitInit() }

    private fun profile(): Activity = Pages.open<ProfileActivity>(ProfileActivity.createRoute())

    private fun clickOn(activity: Activity, view: String): Intent {
        activity.bound(view).performClick()
        Pages.idle()
        return Pages.nextStarted()!!
    }

    @Test
    fun settingsEntryOpensConfigAndAboutEntryOpensAbout() {
        val page = profile()
        assertEquals(ConfigActivity::class.java.name, clickOn(page, "layoutAbout").component!!.className)
        assertEquals(AboutActivity::class.java.name, clickOn(page, "layoutSettings").component!!.className)
    }

    @Test
    fun feedbackEntryOpensTheFeedbackWebPage() {
        val intent = clickOn(profile(), "layoutLogout")
        assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
        assertEquals(ProfileViewModel.userFeedbackUrl, intent.getStringExtra("url"))
    }

    @Test
    fun feedbackSheetOpensAndRefusesAnEmptyText() {
        val page = Pages.start<Activity>(Intent(Pages.app, FeedbackActivity.createPageConfig().pageClass))
        val question = page.bound("questionEt") as EditText
        assertFalse(page.bound("submitBtn").isEnabled)
        question.setText("   ")
        Pages.idle()
        assertFalse(page.bound("submitBtn").isEnabled)
        question.setText("The font is too small")
        Pages.idle()
        assertTrue(page.bound("submitBtn").isEnabled)
    }

    @Test
    fun avatarOfAGuestOpensLogin() {
        assertEquals(LoginActivity::class.java.name, clickOn(profile(), "layoutAccount").component!!.className)
    }

    @Test
    fun pagesBehindTheEntriesOpen() {
        listOf(
            SettingsActivity.createRouteConfig(), ConfigActivity.getPageInfo(), AboutActivity.navigationState(),
            LoginActivity.getLaunchConfig(), DebugActivity.route(),
        ).forEach { assertFalse(it.activityClass.simpleName, Pages.open<Activity>(it).isFinishing) }
    }
}
