package com.solviria.app.reader.tts

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A speed set in the bar's speed panel (its ruler, committed through the local editor) reaches the playing system engine. */
@RunWith(RobolectricTestRunner::class)
class TtsSpeedTest {

    @Test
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
    }
}
