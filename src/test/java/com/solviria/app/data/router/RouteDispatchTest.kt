package com.solviria.app.data.router

import android.content.Intent
import android.net.Uri
import androidx.viewpager2.widget.ViewPager2
import com.solviria.app.R
import com.solviria.app.page.external.ShareReceiveActivity
import com.solviria.app.page.Pages
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** readin:// and ralravex:// links, as other apps open them and as the container's dispatcher routes them. */
@RunWith(RobolectricTestRunner::class)
class RouteDispatchTest {

    private val app = Pages.app
    private val container = Pages.container

    @Before
    fun started() = Pages.awaitInit()

    @Test
    fun openedLibraryLinkShowsTheLibraryTab() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("readin://page/library"))
        // The manifest hands the link to ShareReceiveActivity, which routes it once init is done.
        val receiver = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(ShareReceiveActivity::class.java.name, receiver.name)
        val share = Robolectric.buildActivity(ShareReceiveActivity::class.java, link).setup().get()
        val started = Pages.awaitStarted()
        assertEquals(HomeActivity::class.java.name, started.component?.className)
        assertTrue(share.isFinishing)
        val home = Pages.start<HomeActivity>(started)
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
        val view = Pages.awaitStarted()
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
        Pages.idle()
        assertNull(Pages.nextStarted())
    }

    @Test
    // The login page's WeChat SDK classes need frames computed (see ProfileAreaTest).
    @Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
    fun loginLinkPageClosesWhenBackedOutAndTheLinkGetsItsAnswer() {
        val results = mutableListOf<RouteResult>()
        val home = Pages.open<HomeActivity>(HomeActivity.createRequest())
        container.routeDispatcher.dispatch(home, RouteRequest("readin://action/login", RouteSource.WEB_JS_BRIDGE) { results += it })
        val login = Robolectric.buildActivity(LoginActivity::class.java, Pages.awaitStarted()).setup()
        // Opened over home, the page is not its task's root: back finishes it, and it is destroyed.
        shadowOf(login.get()).setIsTaskRoot(false)
        login.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(login.get().isFinishing)
        login.pause().stop().destroy()
        assertEquals(listOf(RouteResult.LOGIN_CANCELLED), results)
    }
}
