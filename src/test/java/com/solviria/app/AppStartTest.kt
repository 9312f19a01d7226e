package com.solviria.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Spanned
import android.text.style.ClickableSpan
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
import com.solviria.app.page.guide.GuideActivity
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.fragment.HomeFragment
import com.solviria.app.page.home.fragment.MyLibraryFragment
import com.solviria.app.page.Pages
import com.solviria.app.page.splashscreen.SplashActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Robolectric creates the Application that the manifest names; App.onCreate builds the
 * container and runs its init tasks. Then the manifest's launcher activity starts and leads, on the
 * first run, through the guide (privacy consent, "start reading") to the home screen; a later start
 * goes from the launcher straight home. What each screen shows is printed; the last one reached,
 * the home screen, is saved as target/start.png. (README: `mvn -B test -Dtest=AppStartTest`.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppStartTest {

    @Test
    fun appStartsFromItsManifest() {
        val app = ApplicationProvider.getApplicationContext<App>()
        assertSame(app, BaseApp.instance)
        val container = Pages.container
        println("start: Application ${app.javaClass.name} created, container ${container.javaClass.simpleName}")

        // What the init tasks set up while App.onCreate ran.
        assertEquals(BasePackageType.OVERSEAS, BasePackageConfigProvider.getConfig().type)
        assertEquals("official", ChannelManager.getDefaultDistributionChannel())
        Pages.awaitInit()
        println("start: container initialized, distribution channel ${ChannelManager.getDefaultDistributionChannel()}")

        // First run: the launcher waits for the init state, then opens the guide and finishes.
        val splash = launcherActivity(app)
        assertTrue(splash is SplashActivity)
        show(splash)
        val guide = Pages.start<GuideActivity>(next(splash, GuideActivity::class.java))
        show(guide)
        // The privacy dialog: "agree" records the consent and that the guide was shown.
        val policy = guide.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        // Its links (the terms of service first) open the terms and the privacy policy, each its own page.
        val links = Pages.views(policy.requireView()).filterIsInstance<TextView>().map { it.text }.filterIsInstance<Spanned>()
            .flatMap { text -> text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) } }
        val pages = links.map { it.onClick(policy.requireView()); Pages.awaitStarted().getStringExtra("url")!!.substringAfterLast('/') }
        assertEquals(listOf("terms-of-use.html", "privacy-policy.html"), pages)
        policy.requireView().findViewById<View>(R.id.agreeBtn).performClick()
        Pages.until { !policy.isAdded }
        assertTrue(runBlocking { container.appConfigRepository.hasShownGuidePage() })
        // "Start reading" opens the home screen on its main tab.
        Pages.views(guide.window.decorView).filterIsInstance<MaterialButton>().single().performClick()
        val home = Pages.start<HomeActivity>(next(guide, HomeActivity::class.java))
        val pager = home.findViewById<ViewPager2>(R.id.viewPager2)
        assertEquals(0, pager.currentItem)
        assertTrue(home.supportFragmentManager.fragments.any { it is HomeFragment })
        // The tab bar is on screen below the pages: its library tab switches to the library and
        // its home tab back; the "+" between them opens the import choices.
        val tabs = listOf(R.id.tab_home, R.id.tabContainer, R.id.tab_library).map { home.findViewById<View>(it) }
        tabs.forEach { assertTrue(it.isShown && it.width > 0 && it.height > 0 && onScreen(it) && !covers(pager, it)) }
        tabs[2].performClick()
        Pages.until { pager.currentItem == 1 && home.supportFragmentManager.fragments.any { it is MyLibraryFragment } }
        tabs[0].performClick()
        Pages.until { pager.currentItem == 0 }
        tabs[1].performClick()
        Pages.until { home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().any { it.view?.findViewById<View>(R.id.importFromFileCarView) != null } }
        // The import choices are a sheet across the screen's width.
        val sheet = home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireDialog().window!!.decorView
        Pages.idle()
        assertEquals(home.window.decorView.width, sheet.width)

        // A later start: the guide was shown, so the launcher opens the home screen directly.
        val again = launcherActivity(app)
        show(again)
        val homeAgain = Pages.start<HomeActivity>(next(again, HomeActivity::class.java))
        assertTrue(homeAgain.supportFragmentManager.fragments.any { it is HomeFragment })
        show(homeAgain)
    }

    private fun onScreen(v: View): Boolean {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return at[1] >= 0 && at[1] + v.height <= v.rootView.height
    }

    private fun covers(a: View, b: View): Boolean {
        val ra = IntArray(2).also { a.getLocationInWindow(it) }
        val rb = IntArray(2).also { b.getLocationInWindow(it) }
        return rb[1] < ra[1] + a.height && ra[1] < rb[1] + b.height
    }

    private fun launcherActivity(app: App): Activity =
        Pages.start(Intent(requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))))

    /** The activity [from] started next (it must be [expected]); [from] finishes on leaving. */
    private fun next(from: Activity, expected: Class<out Activity>): Intent {
        val intent = Pages.awaitStarted()
        assertEquals(expected.name, intent.component?.className)
        assertTrue(from.isFinishing)
        return intent
    }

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
