package com.solviria.app.reader.tts

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.solviria.app.page.Pages
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.playback.state.PlaybackState
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.VisualReaderFragment
import com.solviria.reader.nativ.legado.model.ReadBook
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Read aloud with the system engine, from the read-aloud bar's play button: it speaks the page shown, pauses and resumes. */
@RunWith(RobolectricTestRunner::class)
class TtsSystemReadAloudTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barPlaySpeaksTheTxtPageThenPausesAndResumes() {
        val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(6))
        // The voice list reopened after the pick still lists the system voice, on the panel's own background over the page.
        voiceRowIsOnThePanelsBackground(fragment, tts)
        SystemTts.tap(fragment, R.id.iv_play_pause)
        val reader = SystemTts.holdCurrentUtterance()
        assertEquals("第1章 标题1\n\u3000\u3000这是第1章的正文。", SystemTts.spoken().first())
        SystemTts.waitFor("playing") { tts.playbackState.value == PlaybackState.Playing && SystemTts.held != null }
        // It speaks with the system voice picked in the list, not the engine's default for the language.
        assertEquals((runBlocking { tts.getCurrentVoice().first() } as VoiceItem.LocalVoiceItem).voiceId, SystemTts.engine.voice?.name)
        // The first sentence ends; the pause falls on the second.
        val first = SystemTts.spoken().size
        reader.onDone(SystemTts.held!!)
        SystemTts.waitFor("the second sentence") { SystemTts.spoken().size > first }

        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("paused") { tts.playbackState.value == PlaybackState.Paused }
        assertTrue(shadowOf(SystemTts.engine).isStopped)
        val spoken = SystemTts.spoken().size
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("resumed") { tts.playbackState.value == PlaybackState.Playing && SystemTts.spoken().size > spoken }
        assertNotEquals("resumed where it paused, not from the page's start", SystemTts.spoken().first(), SystemTts.spoken().last())

        // The reading-mode button switches back to reading: the bar's playback row gives way to the chapter arrows.
        fragment.binding.readingModeIv.performClick()
        SystemTts.waitFor("reading mode") { fragment.binding.ttsBottomMenu.findViewById<View>(R.id.cl_menu).visibility == View.GONE }
        assertEquals(View.VISIBLE, fragment.binding.ttsBottomMenu.findViewById<View>(R.id.prevChapterTv).visibility)
    }

    /** At night (a dark phone, the reader's night state on): the voice panel is drawn on its night background, its rows readable. */
    @Test
    @Config(qualifiers = "night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theVoicePanelAtNightIsDrawnOnItsNightBackground() {
        Reader.nightModeState.value = true
        try {
            val (fragment, tts) = SystemTts.openWithSystemVoice(ReaderBooks.txt(4))
            voiceRowIsOnThePanelsBackground(fragment, tts)
        } finally {
            Reader.nightModeState.value = false
        }
    }

    /** The voice list, opened from the bar, lists the picked system voice on the panel's own background; then it is closed. */
    private fun voiceRowIsOnThePanelsBackground(fragment: VisualReaderFragment, tts: TtsViewModel) {
        val picked = runBlocking { tts.getCurrentVoice().first() } as VoiceItem.LocalVoiceItem
        SystemTts.tap(fragment, R.id.ll_voice)
        val popup = shadowOf(ReaderBooks.app).latestPopupWindow.contentView
        var row: View? = null
        SystemTts.waitFor("the system voice listed") { row = popup.findViewById<RecyclerView>(R.id.recycler_voices).children.firstOrNull { it.findViewById<TextView>(R.id.tv_name)?.text == picked.voiceName }; row != null }
        assertOnPanelBackground(popup, row!!)
        popup.findViewById<View>(R.id.iv_close).performClick()
    }

    /**
     * The voice panel drawn on its own, over nothing: under the voice's row lies the panel's background (bg_reader_dialog as the
     * reader's day or night resolves it), so no page shows through, and the voice's name stands out from it.
     */
    private fun assertOnPanelBackground(panel: View, row: View) {
        SystemTts.waitFor("the panel slid up") { panel.translationY == 0f && row.height > 0 }
        val behind = Pages.mostDrawn(row, panel)
        val own = (ContextCompat.getDrawable(panel.context, R.drawable.bg_reader_dialog) as GradientDrawable).color!!.defaultColor
        assertEquals("the colour under the voice's row", Integer.toHexString(own), Integer.toHexString(behind))
        Pages.assertReadable(row.findViewById(R.id.tv_name), behind)
    }

    /** The bar's play on a page of chapter 2 (reached by the bottom bar's next-chapter view) begins in chapter 2. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun playOnAPageOfChapterTwoSpeaksChapterTwo() {
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.txt(3))
        ReaderBooks.shown(fragment)
        ReaderBooks.waitFor("neighbours laid out") { ReadBook.nextTextChapter?.position == 1 }
        ReaderBooks.showMenus(fragment)
        fragment.binding.ttsBottomMenu.findViewById<View>(R.id.nextChapterTv).performClick()
        ReaderBooks.waitFor("chapter 2 on the page") { ReadBook.durChapterIndex == 1 && ReaderBooks.pageText().contains("这是第2章的正文") }
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        assertEquals("第2章 标题2\n\u3000\u3000这是第2章的正文。", SystemTts.spoken().first())
    }
}

