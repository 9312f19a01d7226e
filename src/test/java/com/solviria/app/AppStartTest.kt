package com.solviria.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import app.config2.BasePackageConfigProvider
import channel.ChannelManager
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.di.AppContainer
import com.solviria.app.page.guide.GuideActivity
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.fragment.HomeFragment
import com.solviria.app.page.home.fragment.MyLibraryFragment
import com.solviria.app.page.splashscreen.SplashActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import com.blankj.utilcode.util.Utils

/**
 * The start: Robolectric creates the Application that the manifest names; App.onCreate builds the
 * container and runs its init tasks. Then the manifest's launcher activity starts and leads, on the
 * first run, through the guide (privacy consent, "start reading") to the home screen; a later start
 * goes from the launcher straight home. What each screen shows is printed; the last one reached,
 * the home screen, is saved as target/start.png. (README: `mvn -B test -Dtest=AppStartTest`.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun appStartsFromItsManifest() {
        val app = ApplicationProvider.getApplicationContext<App>()
        assertSame(app, BaseApp.instance)
        // utilcode (screen launches) learns the app from its init provider, which Robolectric does not run.
        Utils.init(app)
        val container = app.container as AppContainer
        println("start: Application ${app.javaClass.name} created, container ${container.javaClass.simpleName}")

        // What the init tasks set up while App.onCreate ran.
        assertEquals(BasePackageType.OVERSEAS, BasePackageConfigProvider.getConfig().type)
        assertEquals("official", ChannelManager.getDefaultDistributionChannel())
        runBlocking { withTimeout(20_000) { container.initStateFlow.first { it } } }
        assertTrue(container.initStateFlow.value)
        println("start: container initialized, distribution channel ${ChannelManager.getDefaultDistributionChannel()}")

        // First run: the launcher waits for the init state, then opens the guide and finishes.
        val splash = launcherActivity(app)
        assertTrue(splash is SplashActivity)
        show(splash)
        val guide = build(GuideActivity::class.java, next(app, splash, GuideActivity::class.java))
        show(guide)
        // The privacy dialog: "agree" records the consent and that the guide was shown.
        val policy = guide.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        policy.requireView().findViewById<View>(R.id.agreeBtn).performClick()
        idleUntil { !policy.isAdded }
        assertTrue(runBlocking { container.appConfigRepository.hasShownGuidePage() })
        // "Start reading" opens the home screen on its main tab.
        views(guide.window.decorView).filterIsInstance<MaterialButton>().single().performClick()
        val home = build(HomeActivity::class.java, next(app, guide, HomeActivity::class.java))
        assertEquals(0, home.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
        assertTrue(home.supportFragmentManager.fragments.any { it is HomeFragment })
        home.findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(1, false)
        idleUntil { home.supportFragmentManager.fragments.any { it is MyLibraryFragment } }

        // A later start: the guide was shown, so the launcher opens the home screen directly.
        val again = launcherActivity(app)
        show(again)
        val homeAgain = build(HomeActivity::class.java, next(app, again, HomeActivity::class.java))
        assertTrue(homeAgain.supportFragmentManager.fragments.any { it is HomeFragment })
        show(homeAgain)
    }

    private fun launcherActivity(app: App): Activity {
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        return build(Class.forName(launch.component!!.className) as Class<Activity>, Intent(launch))
    }

    private fun <T : Activity> build(cls: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity
    }

    /** The activity [from] started next (it must be [expected]); [from] finishes on leaving. */
    private fun next(app: App, from: Activity, expected: Class<out Activity>): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(expected.name, intent.component?.className)
        assertTrue(from.isFinishing)
        return intent
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("start: ${activity.javaClass.simpleName} shows: ${texts.joinToString(" | ")}")
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screen saved to ${out.absolutePath}")
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
