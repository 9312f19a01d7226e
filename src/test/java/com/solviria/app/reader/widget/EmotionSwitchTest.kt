/*
 * Starts a MockWebServer for the class, points the app's hosts at it, and checks that the more
 * menu's emotion row turns visible. Every path gets a success body, but only /api/entitlements
 * carries a grant, so other calls get null data. The steps must run in order: wait for init, sign
 * in as guest, wait for the entitlements to load, then open the book and its more menu.
 */
package com.solviria.app.reader.widget

import android.view.View
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.resource.R as ResR
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The more menu's emotion switch shows when the server grants MULTI_EMOTION_TTS (a local server's /api/entitlements). */
@RunWith(RobolectricTestRunner::class)
class EmotionSwitchTest {

    /**
     * Held in the companion so one server serves the whole class, started before the first test
     * and shut down after the last.
     */
    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic
        fun pointTheAppAtALocalServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().setBody(
                    if (request.requestUrl!!.encodedPath != "/api/entitlements") """{"code":0,"message":"","data":null}"""
                    else """{"code":0,"message":"","data":[{"entitlementCode":"MULTI_EMOTION_TTS","valid":true}]}""")
            }
            server.start()
            // server.url("/") ends with a slash, which is removed before the base is handed to
            // Pages.hostsAt.
            Pages.hostsAt(server.url("/").toString().removeSuffix("/"))
        }

        @AfterClass @JvmStatic
        fun stop() = server.shutdown()
    }

    /** The emotion row of the more menu, opened by the top menu's more button in a book of [chapters]. */
    private fun emotionRow(chapters: Int): View {
        Pages.awaitInit()
        ReaderBooks.signInAsGuest()
        // Waits until the entitlements repository is no longer empty before the book is opened.
        ReaderBooks.waitFor("entitlements") { Pages.container.entitlementsRepository.getEntitlements().isNotEmpty() }
        val fragment = ReaderBooks.open(ReaderBooks.txt(chapters)) as VisualReaderFragment
        ReaderBooks.showMenus(fragment)
        fragment.binding.readerTopMenu.findViewById<View>(R.id.iv_more).performClick()
        ReaderBooks.waitFor("more menu") { fragment.moreMenuDialog?.view != null }
        val row: View = fragment.moreMenuDialog!!.requireView().findViewById(R.id.menu_emotion_enhancement)
        // The row may appear late, so this wait gets the larger limit 5_000 instead of waitFor's
        // default.
        ReaderBooks.waitFor("emotion state", 5_000) { row.visibility == View.VISIBLE }
        return row
    }

    @Test
    fun theEmotionSwitchShowsWhenGranted() {
        val row = emotionRow(5)
        assertEquals(View.VISIBLE, row.visibility)
        // The row's only text is the emotion-enhancement title.
        assertEquals(listOf(row.context.getString(ResR.string.str_emotion_enhancement_title)), Pages.texts(row))
    }
}
