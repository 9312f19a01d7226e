package com.solviria.app.reader.tts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.card.MaterialCardView
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.widget.TimerDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.playback.state.PlaybackState
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.solviria.app.resource.R as ResR

/** The sleep timer set in the timer sheet (the more menu's Timer item, or the speed panel's timer card) stops read-aloud when its minutes run out, the sheet closed; the phone is in dark mode. */
@RunWith(RobolectricTestRunner::class)
class TtsSleepTimerTest {

    @Test
    @Config(qualifiers = "night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thirtyMinuteTimerSetInTheSheetStopsTheSystemEngineAfterTheSheetClosesAndRestartsOnATouch() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(4))
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.holdCurrentUtterance()
        SystemTts.waitFor("playing") { tts.playbackState.value == PlaybackState.Playing }

        ReaderBooks.moreMenuEntry(fragment, R.id.menu_timer)
        var sheet: TimerDialog? = null
        ReaderBooks.waitFor("timer sheet") { sheet = fragment.childFragmentManager.findFragmentByTag("timer") as? TimerDialog; sheet?.view != null }
        // Each card reads its minutes and the minutes word (the first, its off word); "30 min" starts 30 minutes.
        val min = ReaderBooks.app.getString(ResR.string.str_timer_unit_min)
        val cards = Pages.views(sheet!!.requireView()).filterIsInstance<MaterialCardView>().associateBy { Pages.texts(it).joinToString(" ").trim() }
        assertTrue(cards.keys.toString(), cards.keys.containsAll(listOf(ReaderBooks.app.getString(ResR.string.str_timer_off), "30 $min", "60 $min", "120 $min", "180 $min")))
        cards.getValue("30 $min").performClick()
        assertTrue(tts.timerManager.timerState.value.isTimerRunning)
        assertEquals(30, tts.timerManager.timerState.value.totalMinutes)
        // The ruler under the cards runs from 0 to the largest card's 180 and stands on the card picked; its ticks and numbers read.
        val ruler = sheet!!.requireView().findViewById<View>(R.id.scale_rule_view)
        val range = ruler.createAccessibilityNodeInfo().rangeInfo
        assertEquals(listOf(0f, 180f, 30f), listOf(range.min, range.max, range.current))
        assertRulerReadable(ruler)
        sheet!!.requireView().findViewById<View>(R.id.iv_timer_back).performClick()
        ReaderBooks.waitFor("sheet closed") { !sheet!!.isAdded }

        // A touch on the reader ten minutes in (the user is awake) starts the 30 minutes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        val page = fragment.requireActivity().window.decorView
        ReaderBooks.touch(page, page.width / 2f, page.height / 2f)
        assertTrue(tts.timerManager.timerState.value.isTimerRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30 * 60 - 1))
        assertFalse(shadowOf(SystemTts.engine).isStopped)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        SystemTts.waitFor("paused") { tts.playbackState.value != PlaybackState.Playing }
        assertTrue(shadowOf(SystemTts.engine).isStopped)
        assertFalse(tts.timerManager.timerState.value.isTimerRunning)

        // The bar's speed panel, slid up: its ruler's ticks and numbers read too; its timer card opens the same sheet once the panel has closed; "60 min" picked there counts down.
        SystemTts.tap(fragment, R.id.ll_speed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertRulerReadable(shadowOf(ReaderBooks.app).latestPopupWindow.contentView.findViewById(R.id.scale_rule_view))
        shadowOf(ReaderBooks.app).latestPopupWindow.contentView.findViewById<View>(R.id.timer_setting_card).performClick()
        ReaderBooks.waitFor("timer sheet from the speed panel") { sheet = fragment.childFragmentManager.findFragmentByTag("timer") as? TimerDialog; sheet?.view?.isShown == true }
        Pages.views(sheet!!.requireView()).filterIsInstance<MaterialCardView>().first { Pages.texts(it).joinToString(" ").trim() == "60 $min" }.performClick()
        val countdown = sheet!!.requireView().findViewById<TextView>(R.id.tv_timer_countdown)
        assertTrue(countdown.isShown)
        assertEquals("60:00", countdown.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(countdown.text.toString(), countdown.text.startsWith("59:5"))
    }

    /** [ruler]'s ticks (its upper half) and numbers (its lower half) read at 3:1 or more on its sheet: the colour most drawn in each half, theirs the next. */
    private fun assertRulerReadable(ruler: View) {
        val shot = Bitmap.createBitmap(ruler.rootView.width, ruler.rootView.height, Bitmap.Config.ARGB_8888).also { ruler.rootView.draw(Canvas(it)) }
        val at = IntArray(2).also { ruler.getLocationInWindow(it) }
        for (half in listOf(at[1] until at[1] + ruler.height / 2, at[1] + ruler.height / 2 until at[1] + ruler.height)) {
            val (behind, drawn) = half.flatMap { y -> (at[0] until at[0] + ruler.width).map { shot.getPixel(it, y) } }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
            assertTrue("${Integer.toHexString(drawn)} on ${Integer.toHexString(behind)}", ColorUtils.calculateContrast(drawn, behind) >= 3)
        }
    }
}
