package com.solviria.app.reader.tts

import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderBooks
import com.solviria.app.reader.page.note.NoteOnSelectionTest
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.solviria.app.resource.R as ResR

/** Read aloud of an EPUB with the system engine: the publication's content is its chapters' XHTML text. */
@RunWith(RobolectricTestRunner::class)
class TtsEpubReadAloudTest {

    @Test
    fun barPlayInTheEpubReaderSpeaksTheFirstChapter() {
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.epub(), Locale.US)
        SystemTts.tap(fragment, R.id.iv_play_pause)
        SystemTts.waitFor("first chapter spoken") { SystemTts.spoken().size >= 2 }
        assertEquals(listOf("Chapter 1", "Text of chapter 1."), SystemTts.spoken().take(2))
    }

    /** "Play this" is offered in the menu of a selection made while nothing plays, and reads aloud from the selection's sentence. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [NoteOnSelectionTest.NoMagnifier::class])
    fun playThisOfASelectionMadeWhileNothingPlaysReadsAloud() {
        val (fragment, _) = SystemTts.openWithSystemVoice(ReaderBooks.epub(), Locale.US)
        ReaderBooks.longPressAndPick(ReaderBooks.shown(fragment), "Text of", ResR.string.str_play_this)
        SystemTts.waitFor("speech") { SystemTts.spoken().isNotEmpty() }
        assertEquals("Chapter 1", SystemTts.spoken().first()) // the selected line's sentence starts at the heading
    }
}
