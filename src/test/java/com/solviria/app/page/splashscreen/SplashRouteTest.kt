/*
 * Drives SplashViewModel by hand with its own init flag in place of the app's, on a bare lifecycle
 * owner. While the flag is false, onCreate plus a drained main looper must leave no navigate
 * event. Once the flag is true, a navigate event to GuideActivity and a recreate event must appear
 * within 20 seconds of wall-clock time. A second onCreate must then leave the very same event
 * object.
 */
package com.solviria.app.page.splashscreen

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.solviria.app.App
import com.solviria.app.di.AppContainer
import com.solviria.app.page.guide.GuideActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher's rules: it routes only once the container's init state is true, and only once. */
@RunWith(RobolectricTestRunner::class)
class SplashRouteTest {

    @Test
    fun splashWaitsForInitAndRoutesOnce() {
        val container = ApplicationProvider.getApplicationContext<App>().container as AppContainer
        val initialized = MutableStateFlow(false)
        val viewModel = SplashViewModel(initialized, container.appConfigRepository)
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread check, so the registry can be built here without
            // being moved through lifecycle states.
            override val lifecycle: Lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        viewModel.onCreate(owner)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(viewModel.getNavigateActivityEvent().value)

        initialized.value = true
        val end = System.currentTimeMillis() + 20_000
        // Each pass drains the main looper and then sleeps 20 ms; the assertion ends the wait with
        // a failure once the 20-second deadline passes.
        while (viewModel.getNavigateActivityEvent().value == null) {
            assertTrue("not routed", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val route = viewModel.getNavigateActivityEvent().value!!
        assertEquals(GuideActivity::class.java, route.peekContent().activityClass)
        assertTrue(viewModel.getRecreateActivityEvent().value != null)
        // A recreated splash keeps its view model: it does not route a second time.
        viewModel.onCreate(owner)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewModel.getNavigateActivityEvent().value === route)
    }
}
