package com.solviria.app.data.router

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.solviria.app.App
import com.solviria.app.R
import com.solviria.app.di.AppContainer
import com.solviria.app.page.external.ShareReceiveActivity
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.blankj.utilcode.util.Utils

/** readin:// and ralravex:// links, as other apps open them and as the container's dispatcher routes them. */
@RunWith(RobolectricTestRunner::class)
class RouteDispatchTest {

    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container as AppContainer

    // utilcode (screen launches) learns the app from its init provider, which Robolectric does not run.
    init { Utils.init(app) }

    @Test
    fun openedLibraryLinkShowsTheLibraryTab() {
        runBlocking { withTimeout(20_000) { container.initStateFlow.first { it } } }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("readin://page/library"))
        // The manifest hands the link to ShareReceiveActivity, which routes it once init is done.
        val receiver = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(ShareReceiveActivity::class.java.name, receiver.name)
        val share = Robolectric.buildActivity(ShareReceiveActivity::class.java, link).setup().get()
        val started = nextStarted()
        assertEquals(HomeActivity::class.java.name, started.component?.className)
        assertTrue(share.isFinishing)
        val home = Robolectric.buildActivity(HomeActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, home.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
    }

    @Test
    fun dispatcherReportsEachLinkKind() {
        val results = mutableListOf<RouteResult>()
        fun dispatch(url: String) =
            container.routeDispatcher.dispatch(app, RouteRequest(url, RouteSource.EXTERNAL_SCHEME) { results += it })

        // An action link runs the handler it names: openBrowser opens its url outside the app.
        dispatch("ralravex://action/openBrowser?url=http%3A%2F%2F127.0.0.1%2Fdoc")
        assertEquals(RouteResult.SUCCESS, results.removeAt(0))
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://127.0.0.1/doc", view.dataString)

        dispatch("ralravex://action/openBrowser?url=ftp%3A%2F%2F127.0.0.1")
        dispatch("readin://action/noSuchAction")
        dispatch("readin://page")
        dispatch("readin://elsewhere/library")
        dispatch("market://details")
        assertEquals(
            listOf(RouteResult.PARAM_ERROR, RouteResult.UNSUPPORTED, RouteResult.PARAM_ERROR,
                RouteResult.UNSUPPORTED, RouteResult.UNSUPPORTED),
            results,
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun nextStarted(): Intent {
        val end = System.currentTimeMillis() + 20_000
        while (shadowOf(app).peekNextStartedActivity() == null) {
            assertTrue("nothing started", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return shadowOf(app).nextStartedActivity
    }
}
