package com.solviria.app.reader.tts

import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.uistate.TtsHighlightColor
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import com.solviria.app.reader.widget.FontSliderView
import com.solviria.app.reader.widget.TtsDisplaySettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * A speed set in the bar's speed panel (its ruler, committed through the local editor) reaches the playing system engine; the
 * panel's display-settings card opens the read-aloud display screen on the reader's settings, whose colours and paragraph styles all
 * show, and what is picked and saved there comes back.
 */
@RunWith(RobolectricTestRunner::class)
class TtsSpeedTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun speedSetOnTheBarsSpeedPanelReachesThePlayingEngine() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(5))
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }

        // The bar shows the speed in use, and follows the change below.
        val barSpeed = fragment.binding.ttsBottomMenu.findViewById<TextView>(R.id.tv_speed)
        assertEquals("1.0x", barSpeed.text.toString())
        assertEquals(View.VISIBLE, barSpeed.visibility)
        SystemTts.tap(fragment, R.id.ll_speed)
        val panel = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        // The speed ruler set to 1.5 the way an accessibility service sets it.
        panel.findViewById<View>(R.id.scale_rule_view).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 1.5f) })

        val navigator = tts.mediaService.session.value!!.navigator as TtsNavigator<*, *, *, *>
        SystemTts.waitFor("speed applied") { (navigator.settings.value as AndroidTtsSettings).speed == 1.5 && barSpeed.text.contains("1.5") }
        assertEquals(1.5, tts.createPreferencesViewModel().preferencesFlow.value.speed)
        assertTrue(panel.findViewById<TextView>(R.id.tv_speed).text.contains("1.5"))

        // The display-settings card, tapped by its word (once the panel has closed), starts the display screen for the reader's result;
        // its glow slider takes the presets' steps of 5, and a step saved there reaches the reader, whose next screen opens on it.
        val reader = fragment.requireActivity()
        fun openDisplaySettings(): Pair<android.content.Intent, org.robolectric.android.controller.ActivityController<TtsDisplaySettingsActivity>> {
            Pages.idleFor(300) // the panel slid up
            val panelNow = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
            panelNow.findViewById<View>(R.id.scroll_content).scrollTo(0, 10_000) // scrolled to its end, where the card stands
            Pages.tap(Pages.label(panelNow, reader.getString(com.solviria.app.resource.R.string.tts_display_settings)))
            var started: android.content.Intent? = null // (the app's list of started activities holds the reader's own start too)
            SystemTts.waitFor("display settings started") { started = shadowOf(reader).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == TtsDisplaySettingsActivity::class.java.name } ?: started; started != null }
            // The screen's preview redraws on every frame, so frames come only as the clock is moved on.
            ShadowChoreographer.setPaused(true)
            return started!! to Robolectric.buildActivity(TtsDisplaySettingsActivity::class.java, started).setup().also { Pages.idleFor(100) }
        }
        val (intent, controller) = openDisplaySettings()
        val screen = controller.get()
        // All six colours and the three paragraph styles lie within the window (the styles once the settings are scrolled to them);
        // coral red and the dashed underline, tapped there, reach the reader with the save below.
        fun RecyclerView.rowsShown(n: Int) = childCount == n && (0 until n).all { getChildAt(it).let { row -> Rect().let { r -> row.getGlobalVisibleRect(r) && r.width() == row.width && r.height() == row.height } } }
        val colors = screen.findViewById<RecyclerView>(R.id.rv_highlight_colors)
        assertTrue(colors.rowsShown(6))
        Pages.tap(colors.getChildAt(TtsHighlightColor.CORAL_RED.ordinal))
        screen.findViewById<View>(R.id.scroll_settings).scrollTo(0, 10_000)
        Pages.idleFor(100)
        val styles = screen.findViewById<RecyclerView>(R.id.rv_paragraph_styles)
        assertTrue(styles.rowsShown(3))
        Pages.tap(styles.getChildAt(TtsParagraphStyle.DASHED_UNDERLINE.ordinal))
        Pages.idleFor(100)
        val glow = screen.findViewById<FontSliderView>(R.id.seek_glow_intensity)
        assertEquals(fragment.viewModel.ttsDisplaySettingsFlow.value.glowIntensity, glow.getCurrentValue())
        glow.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(45, glow.getCurrentValue())
        Pages.tap(Pages.label(screen.window.decorView, screen.getString(com.solviria.app.resource.R.string.tts_display_settings_save)))
        SystemTts.waitFor("display settings saved") { Pages.idleFor(50); screen.isFinishing }
        shadowOf(reader).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(45, fragment.viewModel.ttsDisplaySettingsFlow.value.glowIntensity)
        assertEquals(TtsHighlightColor.CORAL_RED, fragment.viewModel.ttsDisplaySettingsFlow.value.highlightColor)
        assertEquals(TtsParagraphStyle.DASHED_UNDERLINE, fragment.viewModel.ttsDisplaySettingsFlow.value.paragraphStyle)
        controller.pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
        SystemTts.tap(fragment, R.id.ll_speed)
        assertEquals(45, openDisplaySettings().second.get().findViewById<FontSliderView>(R.id.seek_glow_intensity).getCurrentValue())
    }
}
