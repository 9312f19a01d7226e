package com.solviria.app.page

import android.Manifest
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.viewpager2.widget.ViewPager2
import com.solviria.app.R
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.config.NightModeActivity
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.app.reader.translation.TranslationSettingsActivity
import com.solviria.app.resource.R as RR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Config page -> night mode page; the chosen mode is applied to the app and saved; in dark mode Home, the library and Profile show their words readably. Each row is tapped by its name: night mode and translation open their pages, the notification row asks for the permission, the battery row opens its setting. */
@RunWith(RobolectricTestRunner::class)
class ConfigAreaTest {

    @Before
    fun started() { Pages.awaitInit() }

    private fun savedMode() = runBlocking { Pages.container.appConfigRepository.getNightModeInCache() }

    private fun tapLabel(page: ConfigActivity, text: Int) = Pages.tap(Pages.label(page.window.decorView, page.getString(text)))

    @Test
    fun nightModeAndTranslationRowsOfConfigOpenTheirPagesWhenTheirNamesAreTapped() {
        val config = Pages.open<ConfigActivity>(ConfigActivity.getPageInfo())
        tapLabel(config, RR.string.str_dark_mode_entry)
        assertEquals(NightModeActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
        tapLabel(config, RR.string.str_translation_settings)
        assertEquals(TranslationSettingsActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
    }

    @Test
    fun notificationAndBatteryRowsOfConfigActWhenTheirNamesAreTapped() {
        val config = Pages.open<ConfigActivity>(ConfigActivity.getPageInfo())
        tapLabel(config, RR.string.str_enable_notification_permission)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(config).lastRequestedPermission.requestedPermissions.toList())
        tapLabel(config, RR.string.str_disable_battery_optimization)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(config).nextStartedActivity.action)
    }

    @Test
    fun choosingNightAppliesAndSavesIt() {
        val page = Pages.open<NightModeActivity>(NightModeActivity.getPageInfo())
        val follow = page.findViewById<Switch>(R.id.switchview_follow_system)
        if (follow.isChecked) { follow.performClick(); Pages.idleFor(600) }
        page.findViewById<RadioButton>(R.id.rb_setting_night).performClick()
        // Checked before the looper runs AppCompat's recreation of every open activity (those of
        // earlier tests have no live window here); the app-wide mode is put back afterwards.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(2, savedMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * A phone in dark mode, the app following it (its default): Home, Profile (from Home's avatar)
     * and Home's library tab show their words readably. (The system's dark mode, as choosing dark
     * on the page above makes AppCompat recreate every open activity, earlier test classes' too,
     * once the looper runs.)
     */
    @Test @Config(qualifiers = "night")
    fun inTheSystemsDarkModeHomeLibraryAndProfileShowTheirWordsReadably() {
        val opened = Robolectric.buildActivity(HomeActivity::class.java, Pages.navigate(HomeActivity.createRequest())).setup()
        Pages.idle()
        val home = opened.get()
        assertReadable(home)
        // Its status and navigation bars are dark too, not the day's white.
        assertTrue(home.window.run { listOf(statusBarColor, navigationBarColor) }.all { ColorUtils.calculateLuminance(it) < 0.5 })
        val bar = home.findViewById<ViewGroup>(R.id.updatePaddingView)
        Pages.tap(bar.getChildAt(bar.childCount - 1))
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, Pages.awaitStarted()).setup()
        Pages.idle()
        assertReadable(profile.get())
        home.findViewById<View>(R.id.tab_library).performClick()
        Pages.until { home.findViewById<ViewPager2>(R.id.viewPager2).currentItem == 1 }
        assertReadable(home)
        // Closed, so that AppCompat does not recreate them when a later test changes the night mode.
        profile.destroy()
        opened.destroy()
    }

    /** Each text shown stands at least 3:1 from what is behind it: the nearest card's or plain colour, else the window's. */
    private fun assertReadable(page: Activity) {
        val shown = Pages.views(page.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
        assertTrue(shown.isNotEmpty())
        for (text in shown) {
            val behind = generateSequence<View>(text) { it.parent as? View }.firstNotNullOf { v ->
                (v as? CardView)?.cardBackgroundColor?.defaultColor ?: (v.background as? ColorDrawable)?.color?.takeIf { it ushr 24 == 0xFF }
            }
            val contrast = ColorUtils.calculateContrast(text.currentTextColor, behind)
            assertTrue("${page.javaClass.simpleName}: '${text.text}' at $contrast:1", contrast >= 3)
        }
    }

    @Test
    fun leavingFollowSystemKeepsTheSystemLookAndReturningFollowsAgain() {
        val page = Pages.open<NightModeActivity>(NightModeActivity.getPageInfo())
        val follow = page.findViewById<Switch>(R.id.switchview_follow_system)
        if (!follow.isChecked) { follow.performClick(); Pages.idleFor(600) }
        follow.performClick()
        Pages.idleFor(600)
        assertEquals(1, savedMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        follow.performClick()
        Pages.idleFor(600)
        assertEquals(0, savedMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}
