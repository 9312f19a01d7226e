package com.solviria.app.page

import android.Manifest
import android.provider.Settings
import android.widget.RadioButton
import android.widget.Switch
import androidx.appcompat.app.AppCompatDelegate
import com.solviria.app.R
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.config.NightModeActivity
import com.solviria.app.reader.translation.TranslationSettingsActivity
import com.solviria.app.resource.R as RR
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Config page -> night mode page; the chosen mode is applied to the app and saved. Each row is tapped by its name: night mode and translation open their pages, the notification row asks for the permission, the battery row opens its setting. */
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
