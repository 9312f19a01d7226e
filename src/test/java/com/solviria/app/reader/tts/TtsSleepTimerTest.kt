package com.solviria.app.reader.tts

import android.os.Looper
import android.view.View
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
import com.solviria.app.resource.R as ResR

/** The sleep timer set in the timer sheet (the more menu's Timer item) stops read-aloud when its minutes run out, the sheet closed. */
@RunWith(RobolectricTestRunner::class)
class TtsSleepTimerTest {

    @Test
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
    }
}
