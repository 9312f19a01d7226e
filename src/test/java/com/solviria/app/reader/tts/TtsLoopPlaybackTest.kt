package com.solviria.app.reader.tts

import android.speech.tts.UtteranceProgressListener
import android.view.View
import androidx.fragment.app.DialogFragment
import com.solviria.app.page.Pages
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.solviria.app.resource.R as ResR

/** Sentence loop chosen in the loop sheet (from the bar's speed panel) while the system engine reads: bounded by the sentence being spoken, which is spoken again and again. */
@RunWith(RobolectricTestRunner::class)
class TtsLoopPlaybackTest {

    private fun step(what: String, cond: () -> Boolean) = SystemTts.step(what, 15_000, cond)

    @Test
    fun sentenceLoopIsBoundedByTheSpokenSentenceAndKeepsRepeatingIt() {
        val book = File(ReaderBooks.app.cacheDir, "loop.txt").apply {
            writeText((1..2).joinToString("\n") { c -> "第${c}章 标题$c\n" + (1..40).joinToString("") { "第${c}章第${it}句。" } })
        }
        val (fragment, tts) = SystemTts.openWithSystemVoice(book)
        SystemTts.tap(fragment, R.id.iv_play_pause)
        step("speech") { SystemTts.spoken().isNotEmpty() }
        // The engine's "done" reports wait at a gate; the test lets each one through.
        val reader = shadowOf(SystemTts.engine).utteranceProgressListener
        val done = ArrayDeque<String>()
        SystemTts.engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = reader.onStart(id)
            override fun onDone(id: String) { done.addLast(id) }
            @Deprecated("Deprecated in Java") override fun onError(id: String) {}
        })
        step("first sentence held") { done.isNotEmpty() }
        val looped = SystemTts.spoken().last()

        // The bar's speed panel: its loop card opens the loop sheet once the panel has closed; "sentence" is tapped there, on its word.
        SystemTts.tap(fragment, R.id.ll_speed)
        val panel = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        // Its loop and display-settings cards read their hints.
        assertTrue(Pages.texts(panel).containsAll(listOf(panel.context.getString(ResR.string.tts_loop_playback_hint), panel.context.getString(ResR.string.tts_display_settings_hint))))
        panel.findViewById<View>(R.id.loop_playback_card).performClick()
        var sheet: View? = null
        step("loop sheet") { Pages.idleFor(50); sheet = (fragment.childFragmentManager.findFragmentByTag("loop_playback") as? DialogFragment)?.dialog?.findViewById(R.id.tv_loop_sentence); sheet != null }
        Pages.tap(sheet!!)
        step("loop bounds") { tts.loopPlaybackBounds != null }
        val bounds = tts.loopPlaybackBounds!!
        assertEquals(TtsLoopPlaybackMode.SENTENCE, bounds.mode)
        assertEquals(0, (bounds.startLocator.locations.otherLocations["charOffsetInChapter"] as Number).toInt())
        assertTrue(bounds.endExclusiveLocator?.let { bounds.isOutOfBounds(it) } ?: false)
        assertFalse(bounds.isOutOfBounds(bounds.startLocator))

        repeat(3) { round ->
            val before = SystemTts.spoken().size
            reader.onDone(done.removeFirst())
            step("sentence spoken again ($round)") { done.isNotEmpty() && SystemTts.spoken().size > before }
            assertEquals(looped, SystemTts.spoken().last())
        }
    }
}
