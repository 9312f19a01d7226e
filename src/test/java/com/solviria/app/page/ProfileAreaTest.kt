/*
 * Drives the "Me" page and the pages behind its entries against a MockWebServer whose dispatcher
 * answers guest login, the guest and member profiles, account security and the invitation entry,
 * and any other path with null data. Each test waits for the container's init, opens pages through
 * Pages and polls with Pages.until, since network and database work lands after the page is built.
 * Views are reached by their shown text or by data-binding fields read through reflection.
 * Contrast checks draw windows into a bitmap and take the colour most drawn under a word. Sign-in
 * is made by dispatching the bridge's loginSuccess call, and one test then builds a second App on
 * the same data.
 */
package com.solviria.app.page

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.solviria.app.App
import com.solviria.app.data.preference.user.UserPreference
import com.solviria.app.di.AppContainer
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.debug.DebugActivity
import com.solviria.app.page.feedback.FeedbackActivity
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.note.ReadNoteActivity
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.app.page.profile.ProfileViewModel
import com.solviria.app.page.setting.SettingsActivity
import android.content.Intent
import android.widget.EditText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.solviria.app.resource.R

/**
 * The "Me" page and the pages its entries open: settings, config, about, debug, feedback, login. The app's hosts
 * are a local server from the start (the package config is taken once: this class runs in a JVM of its own).
 */
@RunWith(RobolectricTestRunner::class)
// The WeChat SDK's classes (login) are version 51 without stack-map frames, which the JVM refuses;
// instrumented by Robolectric they get frames computed.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class ProfileAreaTest {
    /**
     * Shared by every test; the server's url is fixed into the package config, so the server lives
     * for the whole class.
     */
    companion object {
        private val server = MockWebServer()

        /**
         * Wraps [data] in the envelope the app reads, code 0 with a message; data goes in raw, so
         * it must already be JSON, e.g. ok("null") gives {"code":0,"message":"m","data":null}.
         */
        private fun ok(data: String) = MockResponse().setBody("""{"code":0,"message":"m","data":$data}""")

        /**
         * Runs before any test's awaitInit, so the app starts with these hosts.
         */
        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                // Routes by encoded path only. The guest id g-101 and the member id m-303 answered
                // here are the ids the tests below look for.
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                    "/api/guests/login" -> ok("""{"guestId":"g-101","guestToken":"t1","guestTokenExpire":4102444800000,"guestRefreshToken":"r1"}""")
                    "/api/guests" -> ok("""{"deviceId":"d1","readerId":"g-101","maxCloneVoice":null}""")
                    "/api/users" -> ok("""{"nickname":"Mira","readerId":"m-303","email":"mira@example.com"}""")
                    "/api/users/security" -> ok("""{"canSetPassword":true}""")
                    "/api/campaigns/invitations/entry-visibility" -> ok("""{"visible":true,"url":"${request.requestUrl!!.resolve("/invite-code")}"}""")
                    else -> ok("null")
                }
            }
            // Binds a free port before its url is read on the next line.
            server.start()
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }


    /**
     * No page opens before the container's init has finished.
     */
    @Before
    fun started() { Pages.awaitInit() }

    /**
     * Each call builds a fresh ProfileActivity; earlier ones are not closed.
     */
    private fun profile(): Activity = Pages.open<ProfileActivity>(ProfileActivity.createRoute())

    /**
     * performClick on the bound view skips touch dispatch; the idle lets the navigation run, and
     * the !! fails the test if nothing was started.
     */
    private fun clickOn(activity: Activity, view: String): Intent {
        activity.bound(view).performClick()
        Pages.idle()
        return Pages.nextStarted()!!
    }

    /** Taps the label [text] of [page], first scrolled into the window as a user would (Settings' rows run past its end). */
    private fun tapLabel(page: Activity, text: Int): Intent? {
        // label only matches a text view that is shown, so a hidden row fails here rather than at
        // the tap.
        val label = Pages.label(page.window.decorView, page.getString(text))
        // With immediate = true, the scrolling parents bring the label's bounds into view at once,
        // so the tap's window coordinates fall on it.
        label.requestRectangleOnScreen(Rect(0, 0, label.width, label.height), true)
        // The tap enters at the root, so the row around the label takes it as a real touch would.
        Pages.tap(label)
        // Null when the row acts without starting a page, e.g. a dialog or sign-out.
        return Pages.nextStarted()
    }

    @Test
    fun settingsEntryOpensConfigAndAboutEntryOpensAbout() {
        val page = profile()
        // Both taps go to the same Profile page; each one takes its own intent off the queue.
        assertEquals(ConfigActivity::class.java.name, tapLabel(page, R.string.str_settings)!!.component!!.className)
        assertEquals(AboutActivity::class.java.name, tapLabel(page, R.string.str_about)!!.component!!.className)
    }

    @Test
    fun deleteAccountOfSettingsAsksToConfirm() {
        // Opened as a plain Activity, since only its window and strings are used.
        val settings = Pages.open<Activity>(SettingsActivity.createRouteConfig())
        // The row starts no page here; it opens a dialog.
        tapLabel(settings, R.string.str_delete_account)
        val confirm = settings.getString(R.string.str_confirm_account_deletion)
        // Polls the newest dialog until its texts include the confirmation; ?. and == true treat
        // "no dialog yet" as not yet.
        Pages.until("the confirmation") { ShadowDialog.getLatestDialog()?.let { confirm in Pages.texts(it.window!!.decorView) } == true }
    }

    @Test
    fun feedbackEntryOpensTheFeedbackWebPage() {
        // The view clicked is the one bound as layoutLogout; what it opens is what this test
        // checks.
        val intent = clickOn(profile(), "layoutLogout")
        assertEquals(BrowserActivity::class.java.name, intent.component!!.className)
        // The url passed on is the view model's userFeedbackUrl constant.
        assertEquals(ProfileViewModel.userFeedbackUrl, intent.getStringExtra("url"))
    }

    /**
     * A fixed 360×640 dp screen, so the row stands inside the window when it is tapped.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun readingNotesRowShowsItsNameAndOpensTheNotesWithNoNotes() {
        val page = profile()
        Pages.tap(Pages.label(page.window.decorView, page.getString(R.string.str_reading_notes)))
        // awaitStarted polls, as the row may start the notes page after a posted step.
        assertEquals(ReadNoteActivity::class.java.name, Pages.awaitStarted().component!!.className)
    }

    /**
     * NATIVE graphics draws real pixels when views are drawn to a bitmap, which behind() needs.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun readingNotesRowShowsTheNoteCountApartFromItsName() {
        // The guest has two notes in a book of the shelf.
        val db = com.solviria.data.db.ReadinDatabase.getDatabase(Pages.app, Pages.container.envManager.getCurrentEnv(), "g-101")
        // Waits until the app's manager holds this same instance (===), so the rows inserted below
        // are the ones the app reads; this relies on the guest login having given g-101.
        Pages.until("the guest's database") { Pages.container.appDBManager.database === db }
        // The DAO inserts are suspend calls, so they run blocking here on the test thread.
        runBlocking {
            // A user-imported epub book with id nb, the id the notes below point at.
            db.getBookDao().insertAll(listOf(com.solviria.data.db.entity.BookEntity(bookId = "nb", title = "Noted", sourceFileType = "epub", bookSource = com.solviria.data.model.book.BookSource.UserImport)))
            // Two notes, n1 and n2, both tied to book nb, so the count shown should be 2.
            db.getNoteDao().insertAll((1..2).map { com.solviria.data.db.entity.NoteEntity("n$it", "n$it", "nb", "", "text", null, 0, status = 0, synced = 0) })
        }
        // The shelf is refreshed so getBookById can find the new row.
        Pages.container.bookRepository.refreshDisplayBookList()
        Pages.until("the book on the shelf") { Pages.container.bookRepository.getBookById("nb") != null }
        val page = profile()
        // The count appears after the notes are loaded, so it is polled for as a shown "2".
        Pages.until("the note count") { Pages.views(page.window.decorView).any { it is TextView && it.text.toString() == "2" && it.isShown } }
        // The count's left edge lies right of the name's right edge: the two stand apart and do
        // not overlap.
        assertTrue(Pages.label(page.window.decorView, "2").left - Pages.label(page.window.decorView, page.getString(R.string.str_reading_notes)).right > 0)
        // The row opens the books with notes; the book's row opens its note list, whose picked tab's word and count
        // read on the page and stand apart from the other tab's, by day and at night, and a tap on the other tab picks it.
        Pages.tap(Pages.label(page.window.decorView, page.getString(R.string.str_reading_notes)))
        val books = Pages.start<Activity>(Pages.awaitStarted())
        Pages.until("the book with notes") { "Noted" in Pages.texts(books.window.decorView) }
        Pages.tap(Pages.label(books.window.decorView, "Noted"))
        // The note list's intent is kept and started once per pass, so day and night each get a
        // fresh activity.
        val noteList = Pages.awaitStarted()
        // Day first, then night; "+night" adds to the current qualifiers and stays for the rest of
        // the test.
        for (night in listOf(false, true)) {
            // At night the note list keeps itself by day (BaseActivity, for its transparent status bar): the same white page.
            if (night) RuntimeEnvironment.setQualifiers("+night")
            val notes = Pages.start<Activity>(noteList)
            // Two pairs, [word, count], for the notes tab and the underline tab, read from the
            // binding by field name.
            val tabs = listOf("noteTabTv" to "noteCountTv", "underlineTabTv" to "underlineCountTv").map { (word, count) -> listOf(word, count).map { notes.bound(it) as TextView } }
            // zip pairs word with word and count with count; each picked view must read on the
            // colour drawn behind it and differ in colour from its partner.
            fun assertPicked(picked: List<TextView>, other: List<TextView>) = picked.zip(other).forEach { (word, otherWord) ->
                Pages.assertReadable(word, behind(word, notes.window.decorView))
                assertTrue("${word.text} apart from ${otherWord.text}", word.currentTextColor != otherWord.currentTextColor)
            }
            // The first tab shows the notes string.
            assertEquals(page.getString(R.string.str_notes), tabs[0][0].text.toString())
            // On opening, the first tab is the picked one.
            assertPicked(tabs[0], tabs[1])
            // The picked colour is kept, so the switch can be seen when the other tab takes it on.
            val pickedColour = tabs[0][0].currentTextColor
            Pages.tap(tabs[1][0])
            Pages.until("the other tab picked") { tabs[1][0].currentTextColor == pickedColour }
            // The same check with the roles swapped.
            assertPicked(tabs[1], tabs[0])
        }
    }

    /**
     * An exact match against any text view's text, whether shown or not.
     */
    private fun shows(page: Activity, text: String) = text in Pages.texts(page.window.decorView)

    @Test
    fun feedbackSheetOpensAndRefusesAnEmptyText() {
        // Started straight from the page class its config names, not through NavigationLauncher.
        val page = Pages.start<Activity>(Intent(Pages.app, FeedbackActivity.createPageConfig().pageClass))
        val question = page.bound("questionEt") as EditText
        // With the text empty, submit starts disabled.
        assertFalse(page.bound("submitBtn").isEnabled)
        // Spaces only keep it disabled; the idle lets the text watcher's update run.
        question.setText("   ")
        Pages.idle()
        assertFalse(page.bound("submitBtn").isEnabled)
        // Any non-blank text enables submit.
        question.setText("The font is too small")
        Pages.idle()
        assertTrue(page.bound("submitBtn").isEnabled)
    }

    @Test
    fun avatarOfAGuestOpensLoginWhoseGoogleButtonAnswersWithoutACrash() {
        // A guest's account entry opens the login page.
        val intent = clickOn(profile(), "layoutAccount")
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // Without Play services on the device the sign-in reports its failure.
        Pages.start<Activity>(intent).bound("googleLoginBtn").performClick()
        // Waits for any toast; the one taken is the newest.
        Pages.until("the sign-in's answer") { ShadowToast.shownToastCount() > 0 }
        // single() also checks that the toast's view holds exactly one text view.
        val toast = Pages.views(ShadowToast.getLatestToast().view!!).filterIsInstance<TextView>().single()
        assertEquals(Pages.app.getString(com.solviria.app.resource.R.string.str_google_log_in_failed), toast.text.toString())
    }

    /** The colour most drawn behind [word], with [windows] drawn in turn at their places on the screen. */
    private fun behind(word: View, vararg windows: View): Int {
        // The bitmap takes the first window's size; each later window, such as a dialog, is drawn
        // over it at its own screen place.
        val shot = android.graphics.Bitmap.createBitmap(windows[0].width, windows[0].height, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(shot)
        // save, translate and restore draw each window at its own screen offset without shifting
        // the ones after it.
        windows.forEach { w -> IntArray(2).also { w.getLocationOnScreen(it) }.let { canvas.save(); canvas.translate(it[0].toFloat(), it[1].toFloat()); w.draw(canvas); canvas.restore() } }
        val at = IntArray(2).also { word.getLocationOnScreen(it) }
        // Counts every pixel in the word's box, glyphs included; the background wins as long as
        // the glyphs cover fewer pixels, e.g. 2000 pixels for a 100×20 word.
        return (at[1] until at[1] + word.height).flatMap { y -> (at[0] until at[0] + word.width).map { shot.getPixel(it, y) } }.groupingBy { it }.eachCount().maxBy { it.value }.key
    }

    /** The login page's agreement sheet (asked for by the sign-in pages that JS draws) reads its words on its panel, by day and at night. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theLoginsAgreementSheetReadsByDayAndAtNight() {
        // Day first, then night; the qualifier set stays for the rest of the test.
        for (night in listOf(false, true)) {
            if (night) RuntimeEnvironment.setQualifiers("+night")
            // A fresh login page for each pass, built under that pass's qualifiers.
            val login = Pages.open<Activity>(LoginActivity.getLaunchConfig())
            // Calls the bridge as the JS page would; the callback id differs per pass ("tfalse",
            // "ttrue") and the result callback does nothing.
            Pages.container.fendeNexHandler.dispatch("invoke", mapOf("method" to "showAgreementDialog", "args" to emptyMap<String, Any>()), "t$night", login) {}
            Pages.idle()
            // The sheet is taken as the newest dialog.
            val sheet = ShadowDialog.getLatestDialog()
            val words = sheet.findViewById<TextView>(com.solviria.app.R.id.agreementContent)
            // Both the login window and the sheet are drawn, so any see-through part of the panel
            // shows the page below it.
            Pages.assertReadable(words, behind(words, login.window.decorView, sheet.window!!.decorView))
            // Closes the sheet before the next pass opens a new one.
            sheet.findViewById<View>(com.solviria.app.R.id.cancelBtn).performClick()
            Pages.idle()
        }
    }

    /**
     * Reads the stored login JSON through a new UserPreference on the container's env manager.
     */
    private fun storedLogin() = runBlocking { UserPreference(Pages.container.envManager).getLoginInfoJson() }

    /** Profile's "Sign in sign up" opens the login, whose email page (drawn by JS) hands the server's login to the native bridge. */
    private fun signInAsMember(): Activity {
        // The row must start a page, or the !! fails.
        val login = Pages.start<Activity>(tapLabel(profile(), R.string.str_sign_in_sign_up)!!)
        // The token map has the shape the bridge's loginSuccess args carry; its userId matches the
        // member the server answers for.
        val token = mapOf("userId" to "m-303", "userToken" to "u1", "userTokenExpire" to 4102444800000L,
            "refreshToken" to "r2", "refreshTokenExpire" to 4102444800000L)
        // Handed to the native bridge as the email page would after a login.
        Pages.container.fendeNexHandler.dispatch("invoke", mapOf("method" to "loginSuccess", "args" to mapOf("token" to token)), "t1", login) {}
        // A fresh profile reads the new login.
        val page = profile()
        // The member's nickname comes from /api/users, and its id is shown with the "ID: " prefix.
        Pages.until("the member's name and id") { shows(page, "Mira") && shows(page, "ID: m-303") }
        return page
    }

    @Test
    fun aSignedInMemberReachesTheInvitationsAndStaysSignedInAfterARestart() {
        // The start signs in as a guest and stores the guest's login.
        Pages.until("the guest's stored login") { storedLogin().contains("g-101") }
        // The member's sign-in only starts once the guest's login is stored.
        val page = signInAsMember()
        // The member's invitation-code entry (shown once the server says so) and invite-friends row open their web pages.
        val code = page.getString(R.string.str_enter_invitation_code)
        // The entry appears only once the invitation visibility answer is read, so it is polled
        // for.
        Pages.until("the invitation-code entry") { Pages.views(page.window.decorView).any { it is TextView && it.text.toString() == code && it.isShown } }
        // The url passed on is the one the server resolved in its visibility answer.
        assertEquals(server.url("/invite-code").toString(), tapLabel(page, R.string.str_enter_invitation_code)!!.getStringExtra("url"))
        val invite = tapLabel(page, R.string.str_invitation_gift)!!
        assertEquals(BrowserActivity::class.java.name, invite.component!!.className)
        // Only the path's end is checked, so the test does not depend on the web host.
        assertTrue(invite.getStringExtra("url")!!.endsWith("/activity/check-in/inviteFriends?immersive=1"))
        // The member's login is written to storage after the sign-in, so it is waited for.
        Pages.until("the member's stored login") { storedLogin().contains("m-303") }
        // The member's Settings rows: Email opens the email binding, Password the setting of one.
        val settings = Pages.open<Activity>(SettingsActivity.createRouteConfig())
        // The password row appears later than the page, so it is waited for before the taps below.
        Pages.until("the password row") { shows(settings, settings.getString(R.string.str_setting__password)) }
        // Both rows pass their choice in the rn_params bundle's policyKey.
        assertEquals("bindEmail", tapLabel(settings, R.string.str_setting__email)!!.getBundleExtra("rn_params")!!.getString("policyKey"))
        assertEquals("setPassword", tapLabel(settings, R.string.str_setting__password)!!.getBundleExtra("rn_params")!!.getString("policyKey"))
        // Signed out from Settings, the member signs in again from Profile and stays the member.
        tapLabel(settings, R.string.str_sign_out)
        // After sign-out, the user falls back to the guest, g-101.
        Pages.until("the guest's login") { Pages.container.userRepository.loginInfo.userId == "g-101" }
        signInAsMember()
        Pages.until("the member's stored login") { storedLogin().contains("m-303") }
        // 25 rounds of an idle and a 20 ms sleep let late work run, so a write that put the guest
        // back would show in the check below.
        repeat(25) { Pages.idle(); Thread.sleep(20) }
        assertEquals("m-303", Pages.container.userRepository.loginInfo.userId)
        assertTrue(shows(profile(), "Mira"))
        // A cold start: a second App on the same data, whose requests all carry the member's token.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        // A second App instance; the request queue was drained just above, so only the restart's
        // requests are read below.
        val again = App()
        // Application.attach is not public, so it is invoked by reflection with the first app's
        // base context, giving the new App the same files and preferences.
        Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(again, Pages.app.baseContext)
        again.onCreate()
        // The same wait as awaitInit, but on the new App's container.
        runBlocking { withTimeout(20_000) { (again.container as AppContainer).initStateFlow.first { it } } }
        val after = profile()
        Pages.until("the member's name and id after the restart") { shows(after, "Mira") && shows(after, "ID: m-303") }
        val sent = mutableListOf<RecordedRequest>()
        // Takes requests, waiting up to 50 ms each, until the entitlements request is among them.
        Pages.until("the member's entitlements asked for") { server.takeRequest(50, TimeUnit.MILLISECONDS)?.let { sent += it }; sent.any { it.path == "/api/entitlements" } }
        // Over every request since the restart, the distinct (x-token, x-g-token) pairs must be
        // exactly one: the member's u1 and no guest token. The message lists each path with its
        // x-token.
        assertEquals(sent.map { it.path + " " + it.getHeader("x-token") }.toString(), listOf("u1" to null), sent.map { it.getHeader("x-token") to it.getHeader("x-g-token") }.distinct())
    }

    /**
     * Waits until the fragment with [tag] has a view, then returns that view.
     */
    private fun sheet(page: FragmentActivity, tag: String): View {
        Pages.until(tag) { page.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return page.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    @Test
    fun settingsPhotoNicknameAndGoogleRowsActWhenTheirNamesAreTapped() {
        // Opened as a FragmentActivity, so its supportFragmentManager can be searched for the
        // sheets.
        val page = Pages.open<FragmentActivity>(SettingsActivity.createRouteConfig())
        tapLabel(page, R.string.str_profile_photo)
        // The photo sheet's texts, blanks dropped, must be exactly album then camera.
        assertEquals(listOf(page.getString(R.string.str_save_clone_voice__album), page.getString(R.string.str_save_clone_voice__camera)), Pages.texts(sheet(page, "pic_select_method_dialog")).filter { it.isNotBlank() })
        tapLabel(page, R.string.str_nickname)
        // The nickname sheet only has to appear.
        sheet(page, "edit_username_dialog")
        tapLabel(page, R.string.str_account_google)
        // The Google bind's failure toast must hold the failure string and nothing else.
        Pages.until("the Google bind's answer") { ShadowToast.getLatestToast()?.view?.let { Pages.texts(it) } == listOf(page.getString(R.string.str_account_google_bind_failed)) }
    }

    @Test
    fun pagesBehindTheEntriesOpen() {
        // Each page must still be open after setup and an idle; the activity class's simple name
        // is the failure message.
        listOf(
            SettingsActivity.createRouteConfig(), ConfigActivity.getPageInfo(), AboutActivity.navigationState(),
            LoginActivity.getLaunchConfig(), DebugActivity.route(),
        ).forEach { assertFalse(it.activityClass.simpleName, Pages.open<Activity>(it).isFinishing) }
    }
}
