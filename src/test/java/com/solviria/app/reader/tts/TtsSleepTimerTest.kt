package com.solviria.app.reader.tts

import android.os.Looper
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.playback.state.PlaybackState
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sleep timer set in the timer dialog stops read-aloud when its minutes run out. */
@RunWith(RobolectricTestRunner::class)
class TtsSleepTimerTest {

    @Test
    fun oneMinuteTimerStopsTheSystemEngineAndLeavesTheTimerIdle() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(4))
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        SystemTts.holdCurrentUtterance()
        SystemTts.waitFor("playing") { tts.playbackState.value == PlaybackState.Playing }

        tts.setSleepTimer(1)
        assertTrue(tts.timerManager.timerState.value.isTimerRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertFalse(shadowOf(SystemTts.engine).isStopped)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        SystemTts.waitFor("paused") { tts.playbackState.value != PlaybackState.Playing }
        assertTrue(shadowOf(SystemTts.engine).isStopped)
        assertFalse(tts.timerManager.timerState.value.isTimerRunning)
    }
}
