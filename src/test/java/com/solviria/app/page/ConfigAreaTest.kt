package com.solviria.app.page

import android.Manifest
import android.provider.Settings
import android.widget.RadioButton
import android.widget.Switch
import androidx.appcompat.app.AppCompatDelegate
import com.solviria.app.R
import com.solviria.app.page.Pages.bound
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.config.NightModeActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Config page -> night mode page; the chosen mode is applied to the app and saved. The notification row asks for the permission, the battery row opens its setting. */
@RunWith(RobolectricTestRunner::class)
class ConfigAreaTest {

    @Before
    fun started() { Pages.awaitInit() }

    private fun savedMode() = runBlocking { Pages.container.appConfigRepository.getNightModeInCache() }

    @Test
    fun nightModeRowOfConfigOpensNightModePage() {
        val config = Pages.open<ConfigActivity>(ConfigActivity.getPageInfo())
        config.bound("container").performClick()
        Pages.idle()
        assertEquals(NightModeActivity::class.java.name, Pages.nextStarted()!!.component!!.className)
    }

    @Test
    fun notificationAndBatteryRowsOfConfigActWhenTheirLabelsAreTapped() {
        val config = Pages.open<ConfigActivity>(ConfigActivity.getPageInfo())
        // The binding's field names are not the rows' own: these are the labels of the notification and battery rows.
        Pages.tap(config.bound("mNightModeTitle"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(config).lastRequestedPermission.requestedPermissions.toList())
        Pages.tap(config.bound("mTranslationTitle"))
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
